/*
 * Runs ServiceYoutube, the floating player overlay, through Robolectric. start follows the path
 * the app uses: HelperYoutube.playVideo records a service intent, the service is built from that
 * intent, and the view it adds to the window manager is returned. tick advances the main looper so
 * timed checks in the overlay run. State is read back from the window manager shadow and from the
 * youtubeState and youtubeSize preferences. The tests cover stopping when another video starts, on
 * close and when the screen turns off, plus size steps and the song, playlist, next and previous
 * buttons.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.view.View
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The floating player overlay. */
@RunWith(RobolectricTestRunner::class)
class OverlayTest {
    @Before
    fun setUp() = freshStart()

    /**
     * The shadow of the window manager lists the views the overlay has added and not yet removed.
     */
    private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE))

    /** Starts the overlay for this song as HelperYoutube.playVideo does, and gives its view. */
    private fun start(song: Song): View {
        HelperYoutube.playVideo(context, song)
        val intent = nextService()!!
        // create and then startCommand run the service the way the system would for this intent.
        // The idle lets it add its window before the last view is taken.
        Robolectric.buildService(ServiceYoutube::class.java, intent).create().startCommand(0, 1)
        idle()
        return windows.views.last()
    }

    /**
     * Runs main-looper tasks due within the next 1100 ms, enough for the overlay's delayed checks
     * to notice a stop.
     */
    private fun tick() = ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS)

    /** The last overlay has stopped: its player hidden, its window gone, the state stored. */
    private fun assertStopped(overlay: View) {
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.youtubePlayerWrapper).visibility)
        assertEquals(listOf<View>(), windows.views)
        assertEquals("stopped", prefs.getString("youtubeState", ""))
    }

    @Test
    fun overlayPlaysAndStopsWhenAnotherVideoStarts() {
        val first = start(song("o1"))
        assertEquals("played", prefs.getString("youtubeState", ""))
        val second = start(song("o2"))
        // The first overlay only stops after a tick, and then only the second overlay's window
        // remains.
        tick()
        assertEquals(View.GONE, first.findViewById<View>(R.id.youtubePlayerWrapper).visibility)
        assertEquals("the stopped overlay's window goes", listOf(second), windows.views)
        assertEquals(View.VISIBLE, second.findViewById<View>(R.id.youtubePlayerWrapper).visibility)
        assertEquals("played", prefs.getString("youtubeState", ""))

        second.findViewById<View>(R.id.youtubePlayerClose).performClick()
        // Close also takes effect on the next tick: the wrapper is hidden, the window is removed
        // and the state is stored as stopped.
        tick()
        assertStopped(second)
    }

    @Test
    fun overlayStopsWhenTheScreenGoesOff() {
        val overlay = start(song("o1"))
        // Marking the device not interactive stands in for the screen turning off, which the
        // overlay checks on its tick.
        shadowOf(context.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsInteractive(false)
        tick()
        assertStopped(overlay)
    }

    @Test
    fun sizeStepsBetweenSmallNormalAndLarge() {
        val overlay = start(song("o1"))
        val player = overlay.findViewById<YouTubePlayerView>(R.id.youtubePlayer)
        val width = context.resources.displayMetrics.widthPixels
        // The default width is two thirds of the screen. For a 480 px screen that is 480 / 3 * 2 =
        // 320.
        assertEquals(width / 3 * 2, player.layoutParams.width)
        overlay.findViewById<View>(R.id.youtubePlayerSmaller).performClick()
        // Two clicks are expected to end at small, a third of the width (160 for 480). A click
        // past the smallest step does not shrink it further.
        overlay.findViewById<View>(R.id.youtubePlayerSmaller).performClick()
        assertEquals("small", prefs.getString("youtubeSize", ""))
        assertEquals(width / 3, player.layoutParams.width)
        // At the small size the song button is hidden.
        assertEquals(View.GONE, overlay.findViewById<View>(R.id.youtubePlayerSong).visibility)
        overlay.findViewById<View>(R.id.youtubePlayerBigger).performClick()
        overlay.findViewById<View>(R.id.youtubePlayerBigger).performClick()
        // Three clicks up from small end at large, the full width. Its height is width / 16 * 9,
        // so 480 gives 270.
        overlay.findViewById<View>(R.id.youtubePlayerBigger).performClick()
        assertEquals("large", prefs.getString("youtubeSize", ""))
        assertEquals(width, player.layoutParams.width)
        assertEquals((width / 16) * 9, player.layoutParams.height)
        assertEquals(View.VISIBLE, overlay.findViewById<View>(R.id.youtubePlayerNext).visibility)
    }

    @Test
    fun overlayButtonsOpenTheSongAndPlaylistAndStep() {
        // A two-song playlist gives next and previous a song to step to from o1.
        HelperPlaylist.setPlaylist(context, arrayListOf(song("o1"), song("o2")))
        val overlay = start(song("o1"))
        overlay.findViewById<View>(R.id.youtubePlayerSong).performClick()
        val lyric = nextActivity()!!
        assertEquals(ActivityLyric::class.java.name, lyric.component!!.className)
        assertEquals("o1", (lyric.getSerializableExtra("songData") as Song).song_id)
        // The lyric screen is started from the service, which has no activity task, so the intent
        // must carry FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, lyric.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        overlay.findViewById<View>(R.id.youtubePlayerPlaylist).performClick()
        assertEquals(ActivityPlaylist::class.java.name, nextActivity()!!.component!!.className)
        overlay.findViewById<View>(R.id.youtubePlayerNext).performClick()
        assertEquals("o2", (nextService()!!.getSerializableExtra("songData") as Song).song_id)
        overlay.findViewById<View>(R.id.youtubePlayerPrevious).performClick()
        assertEquals("o1", (nextService()!!.getSerializableExtra("songData") as Song).song_id)
    }
}
