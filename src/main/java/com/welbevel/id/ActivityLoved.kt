/*
 * Shows the songs in the collection named "loved" as a two-column grid with a play-all button. The
 * collection list comes from the "lovedData" preference string, or from
 * HelperCollection.getCollections when that string is empty. Because loading runs in onResume, the
 * list is rebuilt each time the screen comes back to the front. showLoved parses and filters on a
 * worker thread, then switches to the UI thread to bind the adapter and the button.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.json.JSONArray

class ActivityLoved : AppCompatActivity() {

    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.loved)
        // ActivitySetting uses the same "lyricPref" file and empties "lovedData" on logout, which
        // makes the next onResume here fetch again.
        sharedPref = this.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        findViewById<ImageView>(R.id.toolbarSearch).setOnClickListener {
            HelperActivity.showSearch(this@ActivityLoved)
        }

        HelperAnalysis.logContentViewFirebase(this, "Loved", "")
    }

    override fun onResume() {
        super.onResume()
        // A missing key also returns the default "", so an absent key and an empty value both take
        // the fetch path.
        val lovedRaw = sharedPref.getString("lovedData", "")

        if (lovedRaw == "") {

            // Load progress bar
            findViewById<RecyclerView>(R.id.lovedRecycler).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

            HelperCollection.getCollections(this) { status ->
                // Hide progress bar
                findViewById<RecyclerView>(R.id.lovedRecycler).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                // An empty status finishes the activity; any other status is parsed by showLoved
                // as a JSON array of collections.
                if (status == "") {
                    finish()
                } else {
                    showLoved(status)
                }
            }

        } else {
            showLoved(lovedRaw)
        }
    }

    fun showLoved(lovedRaw: String?) {

        // Parsing and filtering run off the main thread; views are touched only inside
        // runOnUiThread below.
        Thread {

            // Malformed text throws JSONException here on the worker thread, before any view
            // changes.
            val jsonArr = JSONArray(lovedRaw)

            val allCollections = mutableListOf<Collection>()
            for (i in 0 until jsonArr.length()) {
                // Each array element is turned back into a string and mapped by Gson into a
                // Collection.
                allCollections.add(Gson().fromJson(jsonArr.get(i).toString(), Collection::class.java))
            }

            if (allCollections.size == 0)
                // These early returns leave the recycler without an adapter and skip the play-all
                // setup.
                return@Thread

            val lovedCollection = allCollections.filter({ l -> l.name == "loved" })
            if (lovedCollection.size == 0)
                return@Thread

            val mapListItems = mutableListOf<CollectionItem>()

            // single() throws if more than one collection is named "loved"; the check above
            // ensures at least one.
            lovedCollection.single().items.forEach { songSource ->
                if (songSource.item_info.youtube_embed != "")
                    mapListItems.add(songSource)
            }

            val filteredSong: ArrayList<CollectionItem> = ArrayList(mapListItems)

            val newPlaylist: ArrayList<Song> = ArrayList()

            filteredSong.forEach {
                // Song takes id, title, slug, artist, embed, loved and views, in that order.
                newPlaylist.add(Song(it.item_id, it.item_info.title, it.item_slug, it.item_info.artist, it.item_info.youtube_embed, it.item_info.loved, it.item_info.views))
            }

            runOnUiThread {

                // The play-all click handler is set only when at least one song remains, but the
                // button is shown either way.
                if (filteredSong.size > 0) {
                    findViewById<LinearLayout>(R.id.playAllSong).setOnClickListener {
                        // The playlist screen opens and the event is logged only when the callback
                        // reports true.
                        HelperPlaylist.play(this, newPlaylist) {
                            if (it) {
                                HelperActivity.showPlaylist(this)
                                HelperAnalysis.logContentViewFirebase(this, "Playlist", "play-all-loved")
                            }
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.playAllSong).visibility = View.VISIBLE

                val adapter = LovedAdapter(filteredSong)
                findViewById<RecyclerView>(R.id.lovedRecycler).apply {
                    layoutManager = GridLayoutManager(this@ActivityLoved, 2)
                    setAdapter(adapter)
                }
            }
        }.start()
    }

}
