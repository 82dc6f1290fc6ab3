/*
 * Runs the main screen against the test backend. Tests cover the first load and its caching in
 * SharedPreferences, the offline path, cache expiry on resume, and every drawer item and home
 * button. topTitles is the shared wait: it blocks until the song grid has rows, so later steps
 * that need home data find it loaded. cachedHome writes a cached home payload and its timestamp
 * before the activity starts, so the resume tests control how old the cache looks.
 */
package com.welbevel.id

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Returns as soon as the grid has at least one row and reads every row's title. A cached list
     * of one song therefore satisfies the wait just as a full fetch does.
     */
    private fun topTitles(activity: ActivityMain): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.mainSongRecycler)
        waitUntil("top songs") { (recycler.adapter?.itemCount ?: 0) > 0 }
        return (0 until recycler.adapter!!.itemCount).map { recycler.row(it).findViewById<TextView>(R.id.itemSongHomeTitle).text.toString() }
    }

    @Test
    fun homeShowsTopSongsFromBackendAndCachesThem() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // The top songs appear in the backend's order. The loader is hidden once they are shown.
        assertEquals(listOf("Jatuh Hati", "Monokrom", "Kali Kedua", "Gajah", "Cindai"), topTitles(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainLoader).visibility)
        // The fetched home data is also stored, so HelperData can read the top artists back
        // without a request.
        assertEquals("Raisa", HelperData.getHomeData(context)!!.top_artists[0].artist)
        // the first fetch also seeds the playlist from the recommendation
        assertEquals(5, playlistIds().size)
    }

    @Test
    fun homeOfflineShowsToastAndKeepsScreen() {
        Backend.down()
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainLoader).visibility)
        // Offline, the loader is hidden but the content frame stays up, so the screen remains
        // usable rather than closing.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.mainLayoutFrames).visibility)
        // with no home data, play on the empty playlist and the top-artist item do nothing
        activity.findViewById<View>(R.id.youtubePlayerPlay).performClick()
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_top_artist, 0)
        // Neither the player service nor an activity was started, because there is no home data
        // and no playlist to act on.
        assertEquals(null, nextService())
        assertEquals(null, nextActivity())
        // nor do the playlist and search screens, opened from there
        val playlist = Robolectric.buildActivity(ActivityPlaylist::class.java).setup().get()
        waitUntil("playlist rows") { playlist.findViewById<RecyclerView>(R.id.playlistRecycler).adapter != null }
        playlist.findViewById<View>(R.id.youtubePlayerPlay).performClick()
        assertEquals(null, nextService())
        val search = Robolectric.buildActivity(ActivitySearch::class.java).setup().get()
        // The test passes if these screens set their adapters without crashing while there is no
        // cached home data.
        waitUntil("keyword list") { search.findViewById<RecyclerView>(R.id.searchHistoryReycler).adapter != null }
    }

    @Test
    fun theButtonPollerRunsOnlyWhileResumed() {
        assertOnePollerWhileResumed(ActivityMain::class.java)
    }

    @Test
    fun homeFetchesShareOneRequestQueue() {
        // This first fetch runs before the count, so whatever queue the fetches use already exists
        // and its dispatcher threads are counted in before.
        HelperRecommendation.getHomeData(context)
        // Volley starts NetworkDispatcher threads for each request queue it starts, so a count
        // that stays the same means the later fetches made no new queue.
        val dispatchers = { threads().count { it is com.android.volley.NetworkDispatcher } }
        val before = dispatchers()
        repeat(3) {
            var done = false
            // Each fetch is awaited through its callback, so all three have finished before the
            // threads are counted again.
            HelperRecommendation.getHomeData(context) { done = true }
            waitUntil("home data") { done }
        }
        assertEquals(before, dispatchers())
    }

    /**
     * Stores a one-song HomeData and a timestamp hoursAgo hours in the past, using the default
     * time zone and pattern. For example, 25 hours gives a time 90,000,000 ms before now.
     */
    private fun cachedHome(hoursAgo: Int) {
        val cached = HomeData(arrayListOf(), arrayListOf(song("c1", "Cached")), arrayListOf())
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(System.currentTimeMillis() - hoursAgo * 3600_000L))
        prefs.edit().putString("homeData", Gson().toJson(cached)).putString("lastCacheUpdateV2", stamp).commit()
    }

    @Test
    fun homeDataOlderThanADayIsFetchedAgainOnResume() {
        // At 25 hours the cache is more than a day old, so the first screen shows the cached song
        // and the resume fetches again.
        cachedHome(25)
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        assertEquals(listOf("Cached"), topTitles(controller.get()))
        // Pausing and then resuming is what runs the age check. The wait ends once the grid holds
        // the five fetched songs.
        controller.pause().resume()
        waitUntil("refetched home") { topTitles(controller.get()).size == 5 }
    }

    @Test
    fun homeDataNewerThanADayIsKeptOnResume() {
        cachedHome(2)
        val controller = Robolectric.buildActivity(ActivityMain::class.java).setup()
        controller.pause().resume()
        // Running pending work first means a refetch, if one were queued, would have shown up
        // before the asserts.
        idle()
        assertEquals(listOf("Cached"), topTitles(controller.get()))
        // refreshRecommendationCount stays at 0, which confirms that no fetch took place.
        assertEquals(0, prefs.getInt("refreshRecommendationCount", 0))
    }

    @Test
    fun drawerMenuOpensEachScreen() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        // Waiting for the grid makes sure home data is loaded, so the top-artist item can pass its
        // list of three artists.
        topTitles(activity)
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        val expected = mapOf(
            R.id.nav_history to ActivityHistory::class.java, R.id.nav_loved to ActivityLoved::class.java,
            R.id.nav_playlist to ActivityPlaylist::class.java, R.id.nav_trending to ActivityFeed::class.java,
            R.id.nav_chat to ActivityChat::class.java, R.id.nav_top_artist to ActivityArtistList::class.java,
            R.id.nav_setting to ActivitySetting::class.java, R.id.nav_privacy_policy to ActivityPrivacyPolicy::class.java)
        for ((item, screen) in expected) {
            // Each item is fired with no flags, and nextActivity must return the intent it
            // started, in map order.
            menu.performIdentifierAction(item, 0)
            val started = nextActivity()!!
            assertEquals(screen.name, started.component!!.className)
            if (item == R.id.nav_top_artist) assertEquals(3, (started.getSerializableExtra("artistList") as ArrayList<*>).size)
        }
        // The rate item opens the store page for this app with a view intent, not an app screen.
        menu.performIdentifierAction(R.id.nav_rate, 0)
        val rate = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.welbevel.id"), rate.data)
    }

    @Test
    fun homeButtonsOpenTheirScreens() {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        topTitles(activity)
        val expected = mapOf(R.id.buttonChat to ActivityChat::class.java, R.id.buttonFeed to ActivityFeed::class.java,
            R.id.buttonRecent to ActivityHistory::class.java, R.id.buttonLoved to ActivityLoved::class.java,
            R.id.OpenPlaylistButton to ActivityPlaylist::class.java, R.id.mainFragmentMenuSearch to ActivitySearch::class.java)
        for ((button, screen) in expected) {
            // Each home button is clicked once, and it must start exactly the screen mapped to it.
            activity.findViewById<View>(button).performClick()
            assertEquals(screen.name, nextActivity()!!.component!!.className)
        }
    }
}
