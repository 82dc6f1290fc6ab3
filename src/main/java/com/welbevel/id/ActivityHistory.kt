/*
 * Shows the entries from HelperData.getHistoryList as a two-column grid, together with a banner
 * ad. onCreate sets up the toolbar back and search buttons, builds a HomeSongCustomAdapter once
 * from that list, and requests an ad whose view is hidden if loading fails. The grid's contents
 * are read only at creation and are not refreshed while the activity stays alive.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView

class ActivityHistory: AppCompatActivity() {

    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.history)


        sharedPref = getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR


        val imgBack = findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.historyToolbarBack)

        imgBack.setOnClickListener {
            finish()
        }

        val imgSearch = findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.historyToolbarSearch)

        imgSearch.setOnClickListener {
            HelperActivity.showSearch(this)
        }


        // Initialize the recyclerview by mapping the ids to variables
        val adapter = HomeSongCustomAdapter(HelperData.getHistoryList(this))
        findViewById<RecyclerView>(R.id.historySongRecycler).apply {
            // set a two-column GridLayoutManager to handle Android
            // RecyclerView behavior
            layoutManager = GridLayoutManager(this@ActivityHistory, 2)
            // With nested scrolling off, the grid does not pass its scroll movement on to a
            // scrolling parent.
            isNestedScrollingEnabled = false
            // set the custom adapter to the RecyclerView
            this.adapter = adapter
        }


        // Setup ADS

        findViewById<AdView>(R.id.historyAd).loadAd(HelperAd.admobBuilder())


        findViewById<AdView>(R.id.historyAd).adListener = object: AdListener() {
            // This overload receives the error code as an Int; on any failure the banner is set to
            // GONE, so it takes up no space in the layout.
            override fun onAdFailedToLoad(p0: Int) {
                findViewById<AdView>(R.id.historyAd).visibility = View.GONE
            }
        }

    }


}
