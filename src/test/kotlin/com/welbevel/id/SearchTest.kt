package com.welbevel.id

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Keyword search, recent keywords and top searches. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @Before
    fun setUp() {
        freshStart()
        // Only the third list is filled: "raisa" and "monokrom" are the top searches that the
        // keyword list shows after any recent keywords.
        val home = HomeData(arrayListOf(), arrayListOf(), arrayListOf(Search("raisa"), Search("monokrom")))
        prefs.edit().putString("homeData", Gson().toJson(home)).commit()
    }

    private fun open(): ActivitySearch {
        val activity = Robolectric.buildActivity(ActivitySearch::class.java).setup().get()
        // Returning before the keyword list has an adapter would make keywords() and row() fail on
        // a null adapter.
        waitUntil("keyword list") { activity.findViewById<RecyclerView>(R.id.searchHistoryReycler).adapter != null }
        return activity
    }

    private fun search(activity: ActivitySearch, keyword: String) {
        val input = activity.findViewById<EditText>(R.id.searchToolbarText)
        input.setText(keyword)
        // A down and an up Enter event are both sent, so the field receives a complete key press.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    private fun keywords(activity: ActivitySearch): List<String> {
        val recycler = activity.findViewById<RecyclerView>(R.id.searchHistoryReycler)
        return (0 until recycler.adapter!!.itemCount).map { recycler.row(it).findViewById<TextView>(R.id.itemKeyword).text.toString() }
    }

    @Test
    fun keywordShowsMatchingArtistsAndSongs() {
        val activity = open()
        // The keyword is typed in upper case, while the artist row expected below reads "Raisa".
        search(activity, "RAISA")
        val songs = activity.findViewById<RecyclerView>(R.id.searchSongRecycler)
        waitUntil("search results") { songs.adapter != null }
        assertEquals(2, songs.adapter!!.itemCount)
        assertEquals("Kali Kedua", songs.row(0).findViewById<TextView>(R.id.itemSongHomeTitle).text.toString())
        val artists = activity.findViewById<RecyclerView>(R.id.searchArtistReycler)
        assertEquals("Raisa", artists.row(0).findViewById<TextView>(R.id.itemArtistHomeName).text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchHistoryReycler).visibility)
        artists.row(0).performClick()
        assertEquals("a1", (nextActivity()!!.getSerializableExtra("artistData") as Artist).artist_id)
    }

    @Test
    fun threeRecentKeywordsComeBeforeTopSearchesAndATapSearches() {
        var activity = open()
        assertEquals(listOf("raisa", "monokrom"), keywords(activity))
        // There are four searches, with "tulus" repeated. Each one waits until the stored history
        // starts with that keyword, so the next search cannot race the last one's write.
        for (keyword in listOf("gajah", "tulus", "cindai", "tulus")) {
            search(activity, keyword)
            waitUntil("search for $keyword") { prefs.getString("searchHistory", "")!!.startsWith("[{\"keyword\":\"$keyword\"") }
        }
        activity = open()
        // The three recent keywords come first, newest first, with the repeated "tulus" listed
        // once; the two top searches follow them.
        assertEquals(listOf("tulus", "cindai", "gajah", "raisa", "monokrom"), keywords(activity))
        val recycler = activity.findViewById<RecyclerView>(R.id.searchHistoryReycler)
        // Position 3 is the first top search, "raisa", which sits right after the three recent
        // keywords.
        recycler.row(3).performClick()
        val songs = activity.findViewById<RecyclerView>(R.id.searchSongRecycler)
        waitUntil("search results") { songs.adapter != null }
        assertEquals("raisa", activity.findViewById<EditText>(R.id.searchToolbarText).text.toString())
        assertEquals(2, songs.adapter!!.itemCount)
    }

    @Test
    fun offlineSearchShowsToast() {
        val activity = open()
        Backend.down()
        search(activity, "raisa")
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.searchFragmentProgress).visibility)
    }
}
