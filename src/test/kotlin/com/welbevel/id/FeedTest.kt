/*
 * Drives the trending feed against the test backend. Actions are logged through HelperAnalysis,
 * and each wait checks the backend's log length so the feed only opens once every entry is stored.
 * The test then reads the feed's rows for their titles, flag drawables and click targets. It also
 * reuses one view holder across two bindings to check that binding resets state. A second test
 * checks that with the backend down the screen shows a toast and finishes.
 */
package com.welbevel.id

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Logged actions shown in the trending feed. */
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @Before
    fun setUp() = freshStart()

    /**
     * The feed fills its adapter after the activity is set up, so this waits for the adapter
     * before returning and callers never read rows from an empty list.
     */
    private fun open(): RecyclerView {
        val activity = Robolectric.buildActivity(ActivityFeed::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.feedRecycler)
        waitUntil("feed") { recycler.adapter != null }
        return recycler
    }

    /**
     * Reads every position through row, so the list follows the adapter's order and its item
     * count.
     */
    private fun titles(recycler: RecyclerView) =
        (0 until recycler.adapter!!.itemCount).map { recycler.row(it).findViewById<TextView>(R.id.title).text.toString() }

    @Test
    fun loggedActionsShowOncePerTitleWithTheirFlag() {
        // withIndex gives count 0 and then 1, so the waits expect 3 and then 4 log entries. That
        // means the backend already holds two entries, and each share must be stored before the
        // next is logged.
        for ((count, action) in listOf("share-wa", "share-fb").withIndex()) {
            HelperAnalysis.logAction(context, "lyric", action, "raisa-jatuh-hati", "Raisa - Jatuh Hati", "s2")
            waitUntil("logged $action") { Backend.get("https://lyrics-api.example/api/lyrics/get_logs").length() == 3 + count }
        }
        HelperAnalysis.logAction(context, "lyric", "share-common", "tulus-monokrom", "Tulus - Monokrom", "s3")
        waitUntil("logged") { Backend.get("https://lyrics-api.example/api/lyrics/get_logs").length() == 5 }
        val recycler = open()
        // Three log entries for the same title give only one row. The title logged last comes
        // first, and the third row carries only the artist name, which is why clicking it opens an
        // artist.
        assertEquals(listOf("Tulus - Monokrom", "Raisa - Jatuh Hati", "Raisa"), titles(recycler))
        // createdFromResId is the drawable resource each flag was inflated from, so the check
        // compares resource entry names rather than bitmaps.
        val flags = (0..2).map { shadowOf(recycler.row(it).findViewById<ImageView>(R.id.countryFlag).drawable).createdFromResId }
        val resources = context.resources
        assertEquals(listOf("flag_us", "flag_us", "flag_my"), flags.map { resources.getResourceEntryName(it) })

        recycler.row(1).performClick()
        // The loved and view counts, 30 and 900, are not in anything logged here, so the song
        // passed to the next screen is built from backend data, not from the log.
        val song = nextActivity()!!.getSerializableExtra("songData") as Song
        assertEquals(listOf("s2", "Jatuh Hati", "Raisa", "30", "900"), listOf(song.song_id, song.title, song.artist, "${song.loved}", "${song.views}"))
        recycler.row(2).performClick()
        assertEquals("a1", (nextActivity()!!.getSerializableExtra("artistData") as Artist).artist_id)

        // a row first bound without a country and reused for one with a flag shows the flag untinted
        val adapter = FeedCustomAdapter(arrayListOf(mapOf("country" to ""), mapOf("country" to "ID")))
        // Creating and binding by hand puts two positions through one holder, the same way
        // recycling does: first an empty country, then a country with a flag.
        val holder = adapter.createViewHolder(recycler, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(null, holder.countryFlag.colorFilter)
    }

    @Test
    fun offlineFeedClosesWithToast() {
        // With the backend down, the feed cannot load. The screen closes once the offline toast
        // appears.
        Backend.down()
        val activity = Robolectric.buildActivity(ActivityFeed::class.java).setup().get()
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
        assertEquals(true, activity.isFinishing)
        // The progress bar is still visible when the screen finishes; nothing hides it on the
        // failure path.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.feedProgressBar).visibility)
    }
}
