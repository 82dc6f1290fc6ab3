/*
 * Drives the home screen. It loads a home data bundle, either parsed from the JSON stored in
 * shared preferences or fetched through HelperRecommendation when none is stored or, on a later
 * resume, the stored copy is over 24 hours old, and shows its top songs in a two-column grid.
 * Player buttons call HelperPlaylist, but when HelperYoutube.canPlayVideo fails, the wanted action
 * is saved in toPlayMode and replayed in onActivityResult after the overlay permission request
 * returns. While the activity is resumed, a timer reads the youtubeState preference every two
 * seconds to swap the play and stop buttons. sharedPref must be set in onCreate before any other
 * method reads it.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.MobileAds
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.navigation.NavigationView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.TimerTask

class ActivityMain : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set either by parsing the stored JSON on a background thread or by a successful fetch;
     * reading it before either has happened throws, so some callers check isInitialized first.
     */
    lateinit var homeData: HomeData
    lateinit var sharedPref: SharedPreferences
    var validityCheckerRunning = false
    /**
     * Stays true until the first onResume finishes, so the staleness check skips the resume that
     * directly follows onCreate, whose own load has already started.
     */
    var initial = true
    /**
     * Names the pending player action ('current', 'next', 'previous', 'all' or 'addOnEmpty') to
     * run once the overlay permission screen returns; any other value, including the empty
     * default, runs nothing there.
     */
    var toPlayMode = ""
    /**
     * Read from the launching intent in onCreate and reset to false on every resume.
     */
    var forceLoggedIn = false
    /**
     * Last seen value of the stored counter; when onResume finds that the stored value differs, it
     * reparses the stored home data and rebuilds the grid.
     */
    var refreshRecommendationCount:Int = 0

    var runChecker = false
    var checker: java.util.Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        forceLoggedIn = intent.getBooleanExtra("forceLoggedIn",false)
        sharedPref = this.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        // Resets the player state on each launch, so the polling timer shows the play button until
        // the state is changed to 'played'.
        sharedPref.edit().putString("youtubeState", "stopped").commit()
        // Asks for dark status bar icons over a light status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.main)

        findViewById<NavigationView>(R.id.nav_view).setNavigationItemSelectedListener(this)
        MobileAds.initialize(this)

        HelperAnalysis.logContentViewFirebase(this,"Home","")

        findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<TextView>(R.id.mainFragmentMenuSearchText).setOnClickListener {
            HelperActivity.showSearch(this)
        }

        findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.mainFragmentMenuSearch).setOnClickListener {
            HelperActivity.showSearch(this)
        }


        findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.mainFragmentMenuHamburger).setOnClickListener {
           findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.LEFT)
        }

        refreshRecommendationCount = sharedPref.getInt("refreshRecommendationCount",0)

        // An empty string means nothing is cached, and fetchHomeData shows the loader until the
        // reply arrives; otherwise the JSON is parsed off the main thread and mainDetail is posted
        // back because it touches views.
        val data = sharedPref.getString("homeData","")
        if(data==""){
            fetchHomeData()
        }else{
            Thread {
                homeData = Gson().fromJson<HomeData>(data,HomeData::class.java)
                runOnUiThread {
                    mainDetail()
                }
            }.start()
        }

        // Each player button follows the same order: an empty playlist goes to addSongOnEmpty,
        // otherwise the action runs now if videos can play, else it is recorded in toPlayMode
        // before permission is asked.
        findViewById<LinearLayout> (R.id.youtubePlayerPlay).setOnClickListener{
            if(HelperPlaylist.getPlaylistObject(this).size==0){
                addSongOnEmpty()
                return@setOnClickListener
            }

            if(HelperYoutube.canPlayVideo(this)){
                HelperPlaylist.playCurrent(this)
            }else{
                toPlayMode = "current"
                HelperYoutube.askOverlayPermission(this)
            }
        }

        findViewById<ImageView> (R.id.youtubePlayerStop).setOnClickListener{
            HelperPlaylist.stop(this)
        }

        findViewById<ImageView> (R.id.youtubePlayerPrevious).setOnClickListener{

            if(HelperPlaylist.getPlaylistObject(this).size==0){
                addSongOnEmpty()
                return@setOnClickListener
            }

            if(HelperYoutube.canPlayVideo(this)){
                HelperPlaylist.playPrevious(this)
            }else{
                toPlayMode = "previous"
                HelperYoutube.askOverlayPermission(this)
            }
        }
        findViewById<ImageView> (R.id.youtubePlayerNext).setOnClickListener{

            if(HelperPlaylist.getPlaylistObject(this).size==0){
                addSongOnEmpty()
                return@setOnClickListener
            }

            if(HelperYoutube.canPlayVideo(this)){
                HelperPlaylist.playNext(this)
            }else{
                toPlayMode = "next"
                HelperYoutube.askOverlayPermission(this)
            }
        }

        findViewById<Button>(R.id.buttonChat).setOnClickListener {
            HelperActivity.showChat(this)
        }

        findViewById<Button>(R.id.buttonFeed).setOnClickListener {
            HelperActivity.showFeed(this)
        }

        findViewById<Button>(R.id.buttonRecent).setOnClickListener {
            HelperActivity.showHistory(this)
        }

        findViewById<Button>(R.id.buttonLoved).setOnClickListener {
            HelperActivity.showLoved(this)
        }

        findViewById<Button>(R.id.buttonChat).text = "${(24..66).random()} Online"
    }

    /**
     * Uses the same permission gate as the player buttons; without permission, queueing is
     * deferred to onActivityResult through the 'addOnEmpty' mode.
     */
    fun addSongOnEmpty(){
        if(HelperYoutube.canPlayVideo(this)){
            addSongOnEmptyAllowed()
        }else{
            toPlayMode = "addOnEmpty"
            HelperYoutube.askOverlayPermission(this)
        }
    }

    fun addSongOnEmptyAllowed(){
        // Checks the playlist again, because it may have been filled while permission was being
        // requested. The stored current video id is cleared before the top songs are queued.
        // Without home data (the fetch failed) there are no top songs, and nothing happens.
        if(HelperPlaylist.getPlaylistObject(this).size==0 && ::homeData.isInitialized){
            sharedPref.edit().putString("currentVideoId","").commit()
            HelperPlaylist.play(applicationContext,homeData.top_songs)
        }
    }

    override fun onResume() {
        super.onResume()

        forceLoggedIn = false
        // Read before the staleness check so that a changed counter can be handled in this same
        // resume when the cache is still fresh.
        val localRefreshRecommendationCount = sharedPref.getInt("refreshRecommendationCount",0)

        if(validityCheckerRunning==false&&initial==false) {
            validityCheckerRunning = true

            val cacheV2 = sharedPref.getString("lastCacheUpdateV2", "")

            val c = Calendar.getInstance()
            // The cutoff is now minus 24 hours. If 30 hours have passed since the stored stamp,
            // the cutoff lies 6 hours after it, compareTo is positive and the data is refetched;
            // after 20 hours it lies 4 hours before, and the cache is kept.
            c.add(Calendar.HOUR, -24)

            // Cached home data older than 24 hours is fetched again
            val fetchFromServer = if (cacheV2 == "") true else {
                // The stored stamp must follow this exact pattern for parse to read it.
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                c.time.compareTo(sdf.parse(cacheV2)) > 0
            }

            if(fetchFromServer){
                // Clearing the stored JSON first means a failed fetch leaves an empty cache, so
                // the next onCreate fetches again.
                sharedPref.edit().putString("homeData","").commit()
                fetchHomeData()
            }else {
                // Reparsing happens only when the counter changed and cached JSON exists; the
                // local counter is updated even if the cache turns out to be empty.
                if(refreshRecommendationCount != localRefreshRecommendationCount) {
                    refreshRecommendationCount = localRefreshRecommendationCount
                    val data = sharedPref.getString("homeData", "")
                    if (data != "") {
                        Thread {
                            homeData = Gson().fromJson<HomeData>(data, HomeData::class.java)
                            runOnUiThread {
                                mainDetail()
                            }
                        }.start()
                    }
                }
            }

            validityCheckerRunning = false
        }
        initial = false

        // Each tick checks this flag after posting its UI update and cancels its own timer once
        // the flag is false; onPause also cancels the timer at once.
        runChecker = true
        // Polls the player state to toggle the play and stop buttons
        checker = java.util.Timer("default",false)
        // The first tick runs at once (delay 0), then every 2000 ms on the timer's own thread,
        // which is not a daemon; the view changes are handed to the UI thread.
        checker!!.scheduleAtFixedRate(
            object: TimerTask(){
                override fun run() {
                    runOnUiThread {
                        // Only the exact value 'played' shows the stop button; any other value, or
                        // a missing key, shows play.
                        if(sharedPref.getString("youtubeState", "")=="played"){
                            findViewById<LinearLayout>(R.id.youtubePlayerPlay).visibility=View.GONE
                            findViewById<ImageView>(R.id.youtubePlayerStop).visibility=View.VISIBLE
                        }else{
                            findViewById<LinearLayout>(R.id.youtubePlayerPlay).visibility=View.VISIBLE
                            findViewById<ImageView>(R.id.youtubePlayerStop).visibility=View.GONE
                        }
                    }
                    if(runChecker==false) cancel()
                }
            }
            ,0,2000
        )
    }

    override fun onPause() {
        super.onPause()
        runChecker = false
        // Cancelling here stops ticks immediately; onResume creates a fresh timer, since a
        // cancelled Timer cannot be rescheduled.
        checker?.cancel()
    }

    /**
     * Hides the app bar and content behind the loader, then asks HelperRecommendation for data; a
     * null reply restores the views and shows a toast, and a non-null one is stored in homeData
     * and builds the grid.
     */
    private fun fetchHomeData() {
        findViewById<LinearLayout>(R.id.mainLoader).visibility = View.VISIBLE
        findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
        findViewById<FrameLayout>(R.id.mainLayoutFrames).visibility = View.GONE
        HelperRecommendation.getHomeData(this){
            if(it==null){
                findViewById<AppBarLayout>(R.id.appbar).visibility = View.VISIBLE
                findViewById<FrameLayout>(R.id.mainLayoutFrames).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.mainLoader).visibility = View.GONE
                Toast.makeText(this, "Internet/sistem offline", Toast.LENGTH_SHORT).show()
            }else {
                homeData = it
                // Only the first successful fetch (counter 0) seeds the playlist from the
                // recommendations; the counter then goes from 0 to 1, so later fetches skip
                // seeding.
                var homeDataGetCount = sharedPref.getInt("homeDataGetCount",0)
                if(homeDataGetCount==0){
                    HelperPlaylist.addFromHomeRecommendation(this)
                }
                sharedPref.edit().putInt("homeDataGetCount",++homeDataGetCount).commit()

                // The view changes and mainDetail are posted to the UI thread.
                runOnUiThread {
                    findViewById<LinearLayout>(R.id.mainLoader).visibility = View.GONE
                    findViewById<AppBarLayout>(R.id.appbar).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.mainLayoutFrames).visibility = View.VISIBLE
                    mainDetail()
                }
            }
        }
    }

    /**
     * Builds a new adapter from homeData.top_songs on each call and rebinds both buttons, so it
     * must run only after homeData is set. Nested scrolling is turned off for the grid.
     */
    fun mainDetail(){

        val adapter = HomeSongCustomAdapter(homeData.top_songs)
        val recycler = findViewById<RecyclerView>(R.id.mainSongRecycler)
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.isNestedScrollingEnabled = false
        recycler.adapter = adapter

        findViewById<LinearLayout> (R.id.playAllButton).setOnClickListener {
            if(HelperYoutube.canPlayVideo(this)){
                playAll()
            }else{
                toPlayMode = "all"
                HelperYoutube.askOverlayPermission(this)
            }
        }

        findViewById<LinearLayout> (R.id.OpenPlaylistButton).setOnClickListener {
            HelperActivity.showPlaylist(this)
        }

    }

    /**
     * Back first closes an open drawer; only with the drawer closed does it leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Top artists does nothing until home data has loaded; every choice closes the drawer, and
     * returning true marks the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_history -> {
                startActivity(Intent(this, ActivityHistory::class.java))
            }
            R.id.nav_loved -> {
                startActivity(Intent(this, ActivityLoved::class.java))
            }
            R.id.nav_playlist -> {
                startActivity(Intent(this, ActivityPlaylist::class.java))
            }
            R.id.nav_trending -> {
                HelperActivity.showFeed(this)
            }
            R.id.nav_chat -> {
                startActivity(Intent(this, ActivityChat::class.java))
            }
            R.id.nav_top_artist -> {
                if (::homeData.isInitialized) HelperActivity.showArtistList(this,homeData.top_artists)
            }
            R.id.nav_setting -> {
                startActivity(Intent(this, ActivitySetting::class.java))
            }
            R.id.nav_privacy_policy -> {
                startActivity(Intent(this, ActivityPrivacyPolicy::class.java))
            }
            // Opens the app's store page through an ACTION_VIEW intent.
            R.id.nav_rate -> {
                val str = "https://play.google.com/store/apps/details?id=com.welbevel.id"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(str)))
            }
        }

        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Acts only for request code 5469 and only if videos can now play; if permission is still
     * missing, toPlayMode stays as it is until a later button overwrites it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 5469) {
            if(HelperYoutube.canPlayVideo(this)){
                if (toPlayMode == "current") HelperPlaylist.playCurrent(this)
                if (toPlayMode == "next") HelperPlaylist.playNext(this)
                if (toPlayMode == "previous") HelperPlaylist.playPrevious(this)
                if (toPlayMode == "all") playAll()
                if (toPlayMode == "addOnEmpty") addSongOnEmptyAllowed()
            }
        }
    }

    /**
     * Queues at most the first 10 top songs (fewer if the list is shorter). When the callback
     * reports true, it opens the playlist screen and logs the event.
     */
    fun playAll(){
        HelperPlaylist.play(this,ArrayList(homeData.top_songs.take (10))){
            if(it) {
                HelperActivity.showPlaylist(this)
                HelperAnalysis.logContentViewFirebase(this,"Playlist","play-all-main-top-song")
            }
        }
    }
}
