/*
 * Robolectric tests for the artist screen, the top-artists list and the hiding of failed banners.
 * open starts ActivityArtist with an Artist whose slug is the lowercased name, and loaded waits
 * until the spinner is gone. Each test checks what the backend's data leads to: text, list rows,
 * started services and activities, and entries in the action log read by the trending feed.
 */
package com.welbevel.id

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Artist screen, top artists, banner ads. */
@RunWith(RobolectricTestRunner::class)
class ArtistTest {
    @Before
    fun setUp() = freshStart()

    /**
     * The last Artist field is left empty. Only the id, name and slug matter to these tests.
     */
    private fun open(id: String, name: String = "Raisa"): ActivityArtist {
        val intent = Intent(context, ActivityArtist::class.java).putExtra("artistData", Artist(id, name, name.lowercase(), ""))
        return Robolectric.buildActivity(ActivityArtist::class.java, intent).setup().get()
    }

    /**
     * The spinner is hidden once the details request finishes, whether it succeeds or fails.
     */
    private fun loaded(activity: ActivityArtist) =
        waitUntil("artist details") { activity.findViewById<View>(R.id.artistProgress).visibility == View.GONE }

    @Test
    fun artistShowsDetailsSongsAndRelatedArtistsAndPlaysAll() {
        val activity = open("a2", "Tulus")
        loaded(activity)
        assertEquals("Muhammad Tulus is an Indonesian singer known for warm, jazz-tinged pop.",
            activity.findViewById<TextView>(R.id.artistProfile).text.toString())
        // The count label is the number of songs followed by a word, for example 2 becomes "2
        // songs".
        assertEquals("2 songs", activity.findViewById<TextView>(R.id.artistSongCount).text.toString())
        assertEquals("Songs by Tulus", activity.findViewById<TextView>(R.id.artistSongLabel).text.toString())
        val songs = activity.findViewById<RecyclerView>(R.id.artistSongRecycler)
        // Gajah comes first because the songs are sorted by title.
        assertEquals("sorted by title", "Gajah", songs.row(0).findViewById<TextView>(R.id.itemSongHomeTitle).text.toString())
        assertEquals("Raisa", activity.findViewById<RecyclerView>(R.id.relatedArtistRecycler).row(0)
            .findViewById<TextView>(R.id.itemArtistHomeName).text.toString())

        val profile = activity.findViewById<TextView>(R.id.artistProfile)
        // Tapping the content toggles the profile between 500 lines and 10 lines, starting from
        // the collapsed 10.
        activity.findViewById<View>(R.id.artistContent).performClick()
        assertEquals(500, profile.maxLines)
        activity.findViewById<View>(R.id.artistContent).performClick()
        assertEquals(10, profile.maxLines)

        activity.findViewById<View>(R.id.playAll).performClick()
        // Play all fills the playlist in the order s4, s3, and the first song is the one sent to
        // the player service.
        assertEquals(listOf("s4", "s3"), playlistIds())
        assertEquals("s4", (nextService()!!.getSerializableExtra("songData") as Song).song_id)
        // After play all, the playlist screen opens.
        assertEquals(ActivityPlaylist::class.java.name, nextActivity()!!.component!!.className)
        // The top play button starts the same first song.
        activity.findViewById<View>(R.id.playAllTop).performClick()
        assertEquals("s4", (nextService()!!.getSerializableExtra("songData") as Song).song_id)
    }

    @Test
    fun songsWithoutVideoAreNotPlayedAndAnEmptySummaryHidesTheProfile() {
        val activity = open("a3", "Siti Nurhaliza")
        loaded(activity)
        // An empty summary hides the profile block. With no playable song, the top play button is
        // hidden too, and so is the related-artists block.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.artistContent).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playAllTop).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.relatedArtistWrapper).visibility)
        activity.findViewById<View>(R.id.playAll).performClick()
        // None of the songs has a video, so play all starts no service.
        assertEquals(null, nextService())
    }

    @Test
    fun unknownArtistOrOfflineShowsToast() {
        // An id the backend does not know fails like a network error and shows the same offline
        // toast.
        open("nobody")
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
    }

    @Test
    fun sharesOpenTheChooserAndAreLoggedForTrending() {
        val activity = open("a1")
        activity.findViewById<View>(R.id.artistShareIcon).performClick()
        val chooser = nextActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text is a link built from the artist's slug, "raisa".
        assertEquals("https://songshare.example/artist/raisa", share.getStringExtra(Intent.EXTRA_TEXT))
        // WhatsApp and Facebook are not installed: both fall back to the chooser
        activity.findViewById<View>(R.id.artistWAIcon).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextActivity()!!.action)
        activity.findViewById<View>(R.id.artistFBIcon).performClick()
        assertEquals(Intent.ACTION_CHOOSER, nextActivity()!!.action)
        waitUntil("logged shares") { Backend.get("https://lyrics-api.example/api/lyrics/get_logs").length() == 2 + 5 }
        // The newest log entry comes first. It records the artist share with the device's country,
        // "US" under Robolectric.
        val newest = Backend.get("https://lyrics-api.example/api/lyrics/get_logs").getJSONObject(0)
        assertEquals("Raisa", newest.getString("content_title"))
        assertEquals("artist", newest.getString("content_type"))
        assertEquals("US", newest.getString("country"))
    }

    @Test
    fun topArtistsListOpensAnArtist() {
        val list = arrayListOf(Artist("a1", "Raisa", "raisa", ""), Artist("a2", "Tulus", "tulus", ""))
        val intent = Intent(context, ActivityArtistList::class.java).putExtra("artistList", list)
        // The list comes in through the "artistList" extra, as HelperActivity.showArtistList sends
        // it.
        val activity = Robolectric.buildActivity(ActivityArtistList::class.java, intent).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.artistListRecycler)
        assertEquals("Tulus", recycler.row(1).findViewById<TextView>(R.id.itemArtistListName).text.toString())
        recycler.row(1).performClick()
        // Tapping a row opens ActivityArtist with that row's Artist under "artistData".
        assertEquals("a2", (nextActivity()!!.getSerializableExtra("artistData") as Artist).artist_id)
    }

    @Test
    fun bannersAreHiddenWhenTheAdFailsToLoad() {
        val artist = open("a1").findViewById<AdView>(R.id.artistAd)
        val history = Robolectric.buildActivity(ActivityHistory::class.java).setup().get().findViewById<AdView>(R.id.historyAd)
        for (banner in listOf(artist, history)) {
            assertEquals(View.VISIBLE, banner.visibility)
            // The ad listener is called directly with a failure. Each banner starts visible and
            // must hide itself on failure.
            banner.adListener.onAdFailedToLoad(3)
            assertEquals(View.GONE, banner.visibility)
        }
    }
}
