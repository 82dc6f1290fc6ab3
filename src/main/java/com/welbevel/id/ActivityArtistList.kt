/*
 * Reads an artist list from the launching intent's extras and shows it in a four-column grid
 * through ArtistListCustomAdapter, with toolbar icons that close the screen or open search.
 */
package com.welbevel.id

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ActivityArtistList : AppCompatActivity() {

    lateinit var artistList: ArrayList<Artist>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.artist_list)
        // The `!!` throws if the activity is started with no extras at all. The cast fails if
        // "artistList" is missing, because getSerializable then returns null.
        val bundle = intent.extras!!
        artistList = bundle.getSerializable("artistList") as ArrayList<Artist>

        // Setting only the light-status-bar flag gives dark status-bar icons and clears any other
        // system UI flags.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        val toolbarIcon = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        toolbarIcon.findViewById<ImageView>(R.id.artistListToolbarBack)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        finish()
                    }
                })

        val search = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        search.findViewById<ImageView>(R.id.artistListToolbarSearch)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        HelperActivity.showSearch(this@ActivityArtistList)
                    }
                })

        val adapter = ArtistListCustomAdapter(artistList)
        val recyclerView = findViewById<RecyclerView>(R.id.artistListRecycler)
        // The 4 sets the grid's span count, so items fill rows four across.
        recyclerView.layoutManager = GridLayoutManager(this,4)
        recyclerView.adapter = adapter

    }

}
