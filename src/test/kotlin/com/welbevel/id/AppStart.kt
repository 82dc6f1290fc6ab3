/*
 * Starts the home screen in Robolectric with the backend running. It waits for the top-songs list,
 * prints each row's title, artist, like count and view count, and draws the whole window to a PNG.
 * The backend is shut down in finally, so a failed wait or a failed write does not leave it
 * running.
 */
package com.welbevel.id

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.FileOutputStream

/**
 * The app's start here (README): ActivityMain launched in Robolectric against the backend
 * stand-in; prints what the home screen shows and saves a screenshot of it. Not part of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // Restarted so the home screen loads from a backend with known data.
        Backend.restart()
        try {
            val activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
            val recycler = activity.findViewById<RecyclerView>(R.id.mainSongRecycler)
            // Polled because the songs arrive asynchronously. Zero rows or no adapter means not
            // loaded yet.
            waitUntil("top songs") { (recycler.adapter?.itemCount ?: 0) > 0 }
            println("Home screen, top songs:")
            for (position in 0 until recycler.adapter!!.itemCount) {
                val row = recycler.row(position)
                println("  " + row.findViewById<TextView>(R.id.itemSongHomeTitle).text + " - " +
                        row.findViewById<TextView>(R.id.itemSongHomeArtist).text + " (" +
                        row.findViewById<TextView>(R.id.itemLikeCount).text + ", " +
                        row.findViewById<TextView>(R.id.itemViewCount).text + ")")
            }
            val screen = activity.window.decorView
            // The window is measured and laid out at exactly 480x800 by hand, so that draw renders
            // a screen of the same size as the bitmap.
            screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
            screen.layout(0, 0, 480, 800)
            val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // PNG is lossless, so the quality of 100 has no effect. The target directory must
            // already exist, or FileOutputStream throws.
            FileOutputStream("target/home.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/home.png")
        } finally {
            Backend.down()
        }
    }
}
