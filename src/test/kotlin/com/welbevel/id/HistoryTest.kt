/*
 * Covers HelperData's viewing history and how it shows on screen. The first test fills the history
 * past its cap, then views an old song again to check ordering, the cap and de-duplication. The
 * second opens the history screen, then builds a song grid by hand to check that songs already
 * viewed are drawn in the highlight colour. It also checks that a recycled row loses that colour.
 */
package com.welbevel.id

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Viewing history, newest first, and its highlight in the grids. */
@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @Test
    fun historyMovesAViewedSongToTheFrontAndKeeps99() {
        // Worked numbers: after 120 adds the 99 newest are kept, h120 down to h22. Re-adding h110
        // moves it to the front instead of duplicating it, so the list is still 99 long and still
        // ends at h22.
        for (i in 1..120) HelperData.addHistory(context, song("h$i"))
        HelperData.addHistory(context, song("h110"))
        val history = HelperData.getHistoryList(context).map { it.song_id }
        assertEquals(99, history.size)
        assertEquals(listOf("h110", "h120", "h119"), history.take(3))
        assertEquals(1, history.count { it == "h110" })
        assertEquals("h22", history.last())
    }

    @Test
    fun historyScreenListsNewestFirstAndGridsHighlightViewedSongs() {
        HelperData.addHistory(context, song("v1", "First"))
        HelperData.addHistory(context, song("v2", "Second"))
        val activity = Robolectric.buildActivity(ActivityHistory::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.historySongRecycler)
        val title = recycler.row(0).findViewById<TextView>(R.id.itemSongHomeTitle)
        assertEquals("Second", title.text.toString())
        // The newest entry is listed first, and because it is in the history its title uses the
        // highlight colour checked here.
        assertEquals(0xFF666EFF.toInt(), title.currentTextColor)

        // A bare RecyclerView needs a layout manager before row can lay out any children, so the
        // grid is built with one in the activity's context.
        val grid = RecyclerView(activity)
        grid.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        grid.adapter = HomeSongCustomAdapter(arrayListOf(song("v1", "First"), song("n1", "New")))
        assertEquals(0xFF666EFF.toInt(), grid.row(0).findViewById<TextView>(R.id.itemSongHomeTitle).currentTextColor)
        // n1 was never added to the history, so its title must not take the highlight colour.
        assertNotEquals(0xFF666EFF.toInt(), grid.row(1).findViewById<TextView>(R.id.itemSongHomeTitle).currentTextColor)
        // a highlighted row reused for a song not viewed loses the highlight
        val adapter = grid.adapter as HomeSongCustomAdapter
        // Binding position 0, which is viewed, and then position 1, which is not, into the same
        // holder checks that binding resets the colour and does not only set it.
        val holder = adapter.createViewHolder(grid, 0)
        adapter.bindViewHolder(holder, 0)
        adapter.bindViewHolder(holder, 1)
        assertNotEquals(0xFF666EFF.toInt(), holder.itemSongHomeTitle.currentTextColor)
    }
}
