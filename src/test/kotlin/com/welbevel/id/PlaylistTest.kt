/*
 * Tests HelperPlaylist's stepping rules and the playlist screen. setUp stores a three-song
 * playlist and cached home data for each test. playing sets currentVideoId, the song every step
 * starts from, and playedId reads the song the player service was started with. The tests cover
 * wrap-around, repeat, unknown current songs, recommendations appended at the end or skipped when
 * offline, empty play, the row buttons and the overflow menu.
 */
package com.welbevel.id

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The playlist screen and the playlist rules that playing rests on. */
@RunWith(RobolectricTestRunner::class)
class PlaylistTest {
    @Before
    fun setUp() {
        freshStart()
        HelperPlaylist.setPlaylist(context, arrayListOf(song("p1"), song("p2"), song("p3")))
        // the playlist screen reads the cached home data, which the main screen stores first
        prefs.edit().putString("homeData", Gson().toJson(HomeData(arrayListOf(), arrayListOf(song("h1")), arrayListOf()))).commit()
    }

    /**
     * Sets the song that next, previous and play treat as current.
     */
    private fun playing(current: String) = prefs.edit().putString("currentVideoId", current).commit()

    /**
     * Reads the song from the next recorded start of the player service.
     */
    private fun playedId() = (nextService()!!.getSerializableExtra("songData") as Song).song_id

    @Test
    fun nextAndPreviousAtTheEndsOfTheList() {
        playing("p1")
        HelperPlaylist.playPrevious(context)
        // From the first song, previous wraps around to the last.
        assertEquals("previous of the first wraps to the last", "p3", playedId())
        playing("gone")
        HelperPlaylist.playCurrent(context)
        assertEquals("an unknown current song plays the first", "p1", playedId())
        // An unknown current song also makes next start at the first song, and previous at the
        // last.
        playing("gone")
        HelperPlaylist.playNext(context)
        assertEquals("p1", playedId())
        playing("gone")
        HelperPlaylist.playPrevious(context)
        assertEquals("p3", playedId())
        playing("p3")
        // toggleRepeat is called once here to turn repeat on, and once more later to turn it off.
        HelperPlaylist.toggleRepeat(context)
        HelperPlaylist.playNext(context)
        assertEquals("next of the last with repeat starts again", "p1", playedId())

        playing("p3")
        HelperPlaylist.toggleRepeat(context)
        // Without repeat, next from the last song waits for recommendations, so the service starts
        // only after they arrive, hence the wait.
        HelperPlaylist.playNext(context)
        waitUntil("next song") { shadowOf(context as android.app.Application).peekNextStartedService() != null }
        // Worked example: three recommended songs are appended after p1 to p3, and the first of
        // them plays.
        assertEquals("without repeat the list grows by recommendations", listOf("p1", "p2", "p3", "s2", "s3", "s1"), playlistIds())
        assertEquals("and the first of them plays", "s2", playedId())

        playing("s1")
        Backend.down()
        // Offline, next from the end has no recommendations to add. addSongRecommendation is used
        // to wait for the offline answer, and the sleep and idle give any late start time to
        // appear.
        HelperPlaylist.playNext(context)
        var done: Boolean? = null
        HelperPlaylist.addSongRecommendation(context) { done = it }
        waitUntil("offline answer") { done != null }
        Thread.sleep(300)
        idle()
        assertEquals("offline, the end of the list plays nothing", null, nextService())
    }

    @Test
    fun recommendationsSkipSongsAlreadyListedAndReportOffline() {
        // Worked example: s2 is already listed, so only s3, s1 and s4 are appended, giving five
        // songs.
        HelperPlaylist.setPlaylist(context, arrayListOf(song("s2"), song("p1")))
        var done: Boolean? = null
        HelperPlaylist.addSongRecommendation(context) { done = it }
        waitUntil("recommendations") { done != null }
        assertEquals(listOf("s2", "p1", "s3", "s1", "s4"), playlistIds())
        // Adding recommendations sets changePlaylist.
        assertTrue(prefs.getBoolean("changePlaylist", false))
        Backend.down()
        done = null
        HelperPlaylist.addSongRecommendation(context) { done = it }
        waitUntil("offline answer") { done != null }
        // Offline, the callback reports false and the list stays at five.
        assertFalse(done!!)
        assertEquals(5, playlistIds().size)
    }

    @Test
    fun emptyPlayReportsFalseAndKeepsTheList() {
        var result: Boolean? = null
        // Playing an empty list reports false to the callback without waiting, and the stored
        // playlist is not changed.
        HelperPlaylist.play(context, arrayListOf()) { result = it }
        assertEquals(false, result)
        assertEquals(listOf("p1", "p2", "p3"), playlistIds())
    }

    /**
     * The playlist screen sets its adapter after setup, so rows are read only once it is attached.
     */
    private fun screen(): Pair<ActivityPlaylist, RecyclerView> {
        val activity = Robolectric.buildActivity(ActivityPlaylist::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.playlistRecycler)
        waitUntil("playlist rows") { recycler.adapter != null }
        return activity to recycler
    }

    @Test
    fun playlistScreenPlaysMovesDeletesAndOpens() {
        playing("p2")
        val (activity, recycler) = screen()
        assertEquals(3, recycler.adapter!!.itemCount)
        assertEquals("Title p1", recycler.row(0).findViewById<TextView>(R.id.playlistItemTitle).text.toString())
        // The row for the current song, p2, is drawn in the marking colour.
        assertEquals("the current song is marked", 0xFFFF4A03.toInt(), recycler.row(1).findViewById<TextView>(R.id.playlistItemTitle).currentTextColor)

        recycler.row(2).performClick()
        assertEquals("p3", playedId())
        // Up on a row swaps it with the row above: [p1, p2, p3] becomes [p1, p3, p2].
        recycler.row(2).findViewById<ImageView>(R.id.playlistItemUp).performClick()
        assertEquals(listOf("p1", "p3", "p2"), playlistIds())
        recycler.row(0).findViewById<ImageView>(R.id.playlistItemUp).performClick()
        assertEquals("the first row stays", listOf("p1", "p3", "p2"), playlistIds())
        // Delete removes the row and the stored playlist entry together.
        recycler.row(0).findViewById<ImageView>(R.id.playlistItemDelete).performClick()
        assertEquals(listOf("p3", "p2"), playlistIds())
        recycler.row(0).findViewById<ImageView>(R.id.playlistItemOpen).performClick()
        val lyric = nextActivity()!!
        assertEquals(ActivityLyric::class.java.name, lyric.component!!.className)
        assertEquals("p3", (lyric.getSerializableExtra("songData") as Song).song_id)

        // The repeat button stores repeatPlaylist as true.
        activity.findViewById<View>(R.id.youtubePlayerRepeat).performClick()
        assertTrue(prefs.getBoolean("repeatPlaylist", false))
    }

    @Test
    fun thePlayerPollerRunsOnlyWhileResumed() {
        assertOnePollerWhileResumed(ActivityPlaylist::class.java)
    }

    @Test
    fun playlistMenuShufflesRemovesAndAddsRecommendations() {
        playing("p3")
        val (activity, recycler) = screen()
        // Reading adapter.items shows the list the screen holds, separate from the stored
        // playlist.
        val adapter = recycler.adapter as PlaylistAdapter
        activity.findViewById<View>(R.id.youtubePlayerMore).performClick()
        val menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu()
        // Calls the popup's item listener directly with the chosen menu item, as a tap on that
        // item would.
        fun choose(id: Int) = shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(id))

        choose(R.id.nav_playlist_shuffle)
        // Shuffle keeps the current song, p3, in the first place and keeps the same set of songs.
        assertEquals("the current song goes first", "p3", adapter.items[0].song_id)
        assertEquals(setOf("p1", "p2", "p3"), adapter.items.map { it.song_id }.toSet())

        // Remove all empties both the adapter and the stored playlist.
        choose(R.id.nav_playlist_remove_all)
        assertEquals(0, adapter.itemCount)
        assertEquals(listOf<String>(), playlistIds())

        choose(R.id.nav_playlist_auto_add_recommendation)
        // Into an empty playlist, adding recommendations gives the three recommended songs in the
        // backend's order.
        waitUntil("recommended songs") { playlistIds() == listOf("s2", "s3", "s1") }
    }
}
