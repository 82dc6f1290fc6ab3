/*
 * Covers how songs start playing from the main screen: play all, the grid's play and queue icons,
 * the player controls, and the overlay permission. home waits for the top songs and drops one
 * pending service start, so playedSong reads only what the test's own clicks start. The permission
 * test shows that a play action made without overlay permission is held back and runs once the
 * settings result arrives.
 */
package com.welbevel.id

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** Play all, one song, queue, player controls, the overlay permission first. */
@RunWith(RobolectricTestRunner::class)
class PlayTest {
    @Before
    fun setUp() = freshStart()

    private fun home(): ActivityMain {
        val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        waitUntil("top songs") { (activity.findViewById<RecyclerView>(R.id.mainSongRecycler).adapter?.itemCount ?: 0) > 0 }
        // Drops one service start that may be pending from loading, so the first playedSong after
        // this matches the test's own click.
        nextService()
        return activity
    }

    /**
     * Reads the song from the next recorded start of the player service; it fails if nothing was
     * started.
     */
    private fun playedSong(): Song = nextService()!!.getSerializableExtra("songData") as Song

    @Test
    fun playAllQueuesTopSongsAndOpensPlaylist() {
        val activity = home()
        activity.findViewById<View>(R.id.playAllButton).performClick()
        // Play all replaces the playlist with the top songs in grid order and plays the first one.
        assertEquals(listOf("s2", "s3", "s1", "s4", "s5"), playlistIds())
        assertEquals("s2", playedSong().song_id)
        // currentVideoId is set to the song being played, which is what next and previous step
        // from.
        assertEquals("s2", prefs.getString("currentVideoId", ""))
        assertEquals(ActivityPlaylist::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun gridPlayIconPutsSongFirstAndPlaysIt() {
        val activity = home()
        HelperPlaylist.setPlaylist(context, arrayListOf(song("x1")))
        val row = activity.findViewById<RecyclerView>(R.id.mainSongRecycler).row(2)
        row.findViewById<ImageView>(R.id.lyricPlayIcon).performClick()
        // Worked example: with playlist [x1], the play icon on row 2 (s1) puts s1 at the front,
        // giving [s1, x1], and plays it.
        assertEquals(listOf("s1", "x1"), playlistIds())
        assertEquals("Kali Kedua", playedSong().title)
        row.findViewById<ImageView>(R.id.lyricQueueIcon).performClick()
        row.findViewById<ImageView>(R.id.lyricQueueIcon).performClick()
        // Queueing a song already in the playlist does not add it again.
        assertEquals("queued once", listOf("s1", "x1"), playlistIds())
        activity.findViewById<RecyclerView>(R.id.mainSongRecycler).row(3).findViewById<ImageView>(R.id.lyricQueueIcon).performClick()
        // Queueing a song that is not yet listed appends it at the end.
        assertEquals(listOf("s1", "x1", "s4"), playlistIds())
    }

    @Test
    fun withoutOverlayPermissionItIsAskedAndTheActionRunsAfterIt() {
        val activity = home()
        // Without overlay permission the click must not start the player.
        ShadowSettings.setCanDrawOverlays(false)
        HelperPlaylist.setPlaylist(context, arrayListOf())
        activity.findViewById<RecyclerView>(R.id.mainSongRecycler).row(0).findViewById<ImageView>(R.id.lyricPlayIcon).performClick()
        assertNull("nothing plays before the permission", nextService())
        val ask = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.action)
        assertEquals("package:com.welbevel.id", ask.intent.dataString)
        // The request asks for overlay permission for this package, with request code 5469. The
        // screen expects its result under that code.
        assertEquals(5469, ask.requestCode)

        // play on an empty playlist fills it with the top songs once the permission is granted
        activity.findViewById<View>(R.id.youtubePlayerPlay).performClick()
        // The second click asks again. Granting the permission and then delivering the result runs
        // the held-back play.
        val askAgain = shadowOf(activity).nextStartedActivityForResult
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(askAgain.intent, Activity.RESULT_OK, null)
        // The playlist was empty, so play filled it with the five top songs and started the first
        // of them.
        assertEquals(5, playlistIds().size)
        assertEquals(playlistIds()[0], playedSong().song_id)
    }

    @Test
    fun playerControlsStepThroughThePlaylist() {
        val activity = home()
        HelperPlaylist.setPlaylist(context, arrayListOf(song("p1"), song("p2"), song("p3")))
        // With p2 current, next plays p3, previous goes back to p2, and play plays p2 again.
        prefs.edit().putString("currentVideoId", "p2").commit()
        activity.findViewById<View>(R.id.youtubePlayerNext).performClick()
        assertEquals("p3", playedSong().song_id)
        activity.findViewById<View>(R.id.youtubePlayerPrevious).performClick()
        assertEquals("p2", playedSong().song_id)
        activity.findViewById<View>(R.id.youtubePlayerPlay).performClick()
        assertEquals("p2", playedSong().song_id)
        val count = prefs.getInt("videoPlayCount", 0)
        activity.findViewById<View>(R.id.youtubePlayerStop).performClick()
        assertEquals("stop bumps the play counter that the overlay polls", count + 1, prefs.getInt("videoPlayCount", 0))
    }
}
