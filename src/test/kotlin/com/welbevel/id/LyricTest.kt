/*
 * Opens the lyric screen with a Song extra and checks what it loads from the backend: the lyric,
 * the counts, the comments, the history entry and a stored copy of the lyric. That stored copy is
 * what keeps the screen working when the backend is down. A song with an empty video field gets
 * its video from the lyric data, so playing it starts the player service and puts the song at the
 * front of the playlist.
 */
package com.welbevel.id

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The lyric screen, its cache, history and comments. */
@RunWith(RobolectricTestRunner::class)
class LyricTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Starts with 25 loves and 700 views. The screen is expected to show the view count one
     * higher.
     */
    private val monokrom = Song("s3", "Monokrom", "tulus-monokrom", "Tulus", "yt-monokrom", 25, 700)

    /**
     * The screen reads the song from the songData extra, so every test starts it through an
     * explicit intent.
     */
    private fun open(song: Song): ActivityLyric {
        val intent = Intent(context, ActivityLyric::class.java).putExtra("songData", song)
        return Robolectric.buildActivity(ActivityLyric::class.java, intent).setup().get()
    }

    private fun text(activity: ActivityLyric, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun lyricCountsAndCommentsShowAndTheSongJoinsHistory() {
        HelperData.addHistory(context, song("old"))
        val activity = open(monokrom)
        assertEquals("Monokrom", text(activity, R.id.lyricTitle))
        assertEquals("Tulus", text(activity, R.id.lyricArtist))
        waitUntil("lyric") { text(activity, R.id.lyricText).isNotEmpty() }
        assertEquals("Lembaran foto hitam putih\nAku coba ingat lagi warna bajumu", text(activity, R.id.lyricText))
        assertEquals("25 loved", text(activity, R.id.lyricLovedCount))
        // Opening the lyric counts as a view: 700 becomes 701.
        assertEquals("701 views", text(activity, R.id.lyricViewCount))
        val comments = activity.findViewById<RecyclerView>(R.id.lyricCommentRecycler)
        waitUntil("comments") { comments.adapter != null }
        assertEquals("Merinding", comments.row(0).findViewById<TextView>(R.id.commentText).text.toString())
        assertEquals("Music Lover", comments.row(0).findViewById<TextView>(R.id.commentName).text.toString())
        // The viewed song goes ahead of the older history entry, and the access counter goes from
        // 0 to 1.
        assertEquals(listOf("s3", "old"), HelperData.getHistoryList(context).map { it.song_id })
        assertEquals(1, prefs.getInt("songAccessCount", 0))
    }

    @Test
    fun storedLyricShowsWhenTheBackendIsDown() {
        val first = open(monokrom)
        waitUntil("lyric") { text(first, R.id.lyricText).isNotEmpty() }
        // The stored copy is written after the lyric shows. The backend is cut only once
        // HelperData returns it.
        waitUntil("stored lyric") { HelperData.fetchOneLyricHistory(context, "s3") != null }
        Backend.down()
        val again = open(monokrom)
        // The stored lyric is read without any wait, so it is on screen as soon as setup ends.
        assertEquals("Lembaran foto hitam putih\nAku coba ingat lagi warna bajumu", text(again, R.id.lyricText))
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
        // The offline toast still appears, but the lyric content stays visible.
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.lyricContent).visibility)
    }

    @Test
    fun songFromTheFeedGetsItsVideoFromTheLyricAndPlays() {
        // The empty video field and zero counts stand for a song that came from the feed with no
        // player data.
        val activity = open(Song("s1", "Kali Kedua", "raisa-kali-kedua", "Raisa", "", 0, 0))
        waitUntil("lyric") { text(activity, R.id.lyricText).isNotEmpty() }
        activity.findViewById<View>(R.id.lyricPlayIcon).performClick()
        // The video id comes from the lyric data fetched for s1.
        assertEquals("yt-kalikedua", (nextService()!!.getSerializableExtra("songData") as Song).youtube_embed)
        assertEquals("s1", playlistIds()[0])
        activity.findViewById<View>(R.id.lyricShareIcon).performClick()
        // Sharing starts a chooser, and the send intent with the song's share link sits inside its
        // EXTRA_INTENT.
        assertEquals("https://songshare.example/raisa-kali-kedua",
            nextActivity()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }
}
