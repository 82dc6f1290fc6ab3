/*
 * Covers loving and unloving songs. A grid row's heart icon is tied to HelperCollection and to the
 * backend's collections. lovedItem and heart read the cached loved state and the icon's drawable,
 * and the waits cover the backend round trips. The tests cover signed-in love and unlove, a failed
 * love while signed out, the loved screen loading from the backend with play-all, and the screen's
 * empty and signed-out cases.
 */
package com.welbevel.id

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Love and unlove from a grid, the loved screen. */
@RunWith(RobolectricTestRunner::class)
class LoveTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Returns what isLoved passed to its callback by the time it returns. null means the song is
     * not loved, or no answer has arrived yet, which is why callers poll it in a wait.
     */
    private fun lovedItem(songId: String): CollectionItem? {
        var item: CollectionItem? = null
        HelperCollection.isLoved(context, songId) { item = it }
        return item
    }

    /**
     * The resource id the heart drawable was created from, which tells a filled heart from an
     * outline.
     */
    private fun heart(row: View) = shadowOf(row.findViewById<ImageView>(R.id.lyricLoveIcon).drawable).createdFromResId

    @Test
    fun loveThenUnloveFromAGridChangesBackendAndCache() {
        signIn()
        // A plain AppCompatActivity only provides a context for a grid built by hand.
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val grid = RecyclerView(activity)
        grid.layoutManager = LinearLayoutManager(activity)
        grid.adapter = HomeSongCustomAdapter(arrayListOf(Song("s3", "Monokrom", "tulus-monokrom", "Tulus", "yt-monokrom", 25, 700)))
        assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(grid.row(0)))

        grid.row(0).findViewById<View>(R.id.lyricLoveIcon).performClick()
        assertEquals("the icon turns at once", R.drawable.ic_favorite_black_24dp, heart(grid.row(0)))
        // The icon changes before the backend answers. This wait covers the request that puts the
        // song into the loved collection.
        waitUntil("loved") { lovedItem("s3") != null }
        assertEquals("Tulus - Monokrom", lovedItem("s3")!!.item_title)
        // The stored item carries the song's loved count plus one: 25 becomes 26.
        assertEquals(26, lovedItem("s3")!!.item_info.loved)

        grid.row(0).findViewById<View>(R.id.lyricLoveIcon).performClick()
        assertEquals(R.drawable.ic_favorite_border_black_24dp, heart(grid.row(0)))
        waitUntil("unloved") { lovedItem("s3") == null }
        val collections = Backend.get("https://api.backend.example/api/collections/u1")
        // The first collection returned by the backend for this user has no items after the
        // unlove.
        assertEquals("the backend kept the change", 0, collections.getJSONObject(0).getJSONArray("items").length())
    }

    @Test
    fun loveFailsAndTheIconTurnsBackWhenSignedOut() {
        // No signIn here, so the love request fails.
        val activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity::class.java).setup().get()
        val grid = RecyclerView(activity)
        grid.layoutManager = LinearLayoutManager(activity)
        grid.adapter = HomeSongCustomAdapter(arrayListOf(song("s1")))
        grid.row(0).findViewById<View>(R.id.lyricLoveIcon).performClick()
        // After the failure the heart goes back to the outline, so the icon never stays filled for
        // a song that was not stored.
        waitUntil("icon turned back") { heart(grid.row(0)) == R.drawable.ic_favorite_border_black_24dp }
        // The cache holds no entry for s1 after the failed love.
        assertNull(lovedItem("s1"))
    }

    @Test
    fun lovedScreenListsLovedSongsAndPlaysThemAll() {
        signIn()
        var done = false
        // The callback receives true once the love is stored, and each love is awaited before the
        // next starts.
        HelperCollection.love(context, "lyric", "s1", "Raisa - Kali Kedua", "raisa-kali-kedua") { done = it }
        waitUntil("loved s1") { done }
        done = false
        HelperCollection.love(context, "lyric", "s5", "Siti Nurhaliza - Cindai", "siti-nurhaliza-cindai") { done = it }
        waitUntil("loved s5") { done }
        // Clearing lovedData means the loved screen cannot use the cache and has to load the
        // collection from the backend.
        prefs.edit().putString("lovedData", "").commit()

        val activity = Robolectric.buildActivity(ActivityLoved::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.lovedRecycler)
        waitUntil("loved songs") { recycler.adapter != null }
        // Both songs are loved, but the screen shows only one row.
        assertEquals("songs without a video are left out", 1, recycler.adapter!!.itemCount)
        assertEquals(R.drawable.ic_favorite_black_24dp, heart(recycler.row(0)))
        activity.findViewById<View>(R.id.playAllSong).performClick()
        // Play all replaces the playlist with the shown songs only and opens the playlist screen.
        assertEquals(listOf("s1"), playlistIds())
        assertEquals(ActivityPlaylist::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun lovedScreenWithoutLovedCollectionOrSignInShowsNothing() {
        // The cached data holds a collection under another name with no items, so there is nothing
        // loved to show.
        prefs.edit().putString("lovedData", """[{"id":1,"name":"later","items":[]}]""").commit()
        val activity = Robolectric.buildActivity(ActivityLoved::class.java).setup().get()
        // The sleep and idle let any background load finish, so the missing adapter is the result
        // and not a load still running.
        Thread.sleep(200)
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playAllSong).visibility)
        assertNull(activity.findViewById<RecyclerView>(R.id.lovedRecycler).adapter)

        prefs.edit().putString("lovedData", "").commit()
        val signedOut = Robolectric.buildActivity(ActivityLoved::class.java).setup().get()
        // With an empty cache and no sign-in, the loved screen closes itself and leaves lovedData
        // empty.
        waitUntil("loved screen closed") { signedOut.isFinishing }
        assertTrue(prefs.getString("lovedData", "") == "")
    }
}
