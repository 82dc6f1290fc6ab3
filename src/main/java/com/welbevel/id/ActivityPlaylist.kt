/*
 * Shows the stored playlist in a list and lets the user play, stop, step, shuffle, clear or fill
 * it, while playback state lives in the "lyricPref" SharedPreferences rather than in this class.
 * Each resume loads the playlist on a background thread, then on the UI thread builds the adapter,
 * the more-menu and a 2-second timer that polls preferences for the current video id, the repeat
 * flag, the player state and a changePlaylist flag to refresh the views. Every play action first
 * checks HelperYoutube.canPlayVideo; when that fails, the wanted action is stored in toPlayMode
 * (and toPlayPosition) and askOverlayPermission is called, so onActivityResult can replay it once
 * playback is allowed. The timer is stopped on pause through runChecker and cancel.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout

import java.util.Collections

import kotlin.concurrent.fixedRateTimer

class ActivityPlaylist : AppCompatActivity() {
    lateinit var sharedPref: SharedPreferences

    lateinit var homeData: HomeData

    /**
     * Set true when a resume starts the timer and false in onPause; the timer task cancels itself
     * at the end of any tick that finds it false.
     */
    var runChecker : Boolean = false

    /**
     * Null until the first resume finishes its UI-thread setup, then replaced on each later resume
     * after the old timer is cancelled.
     */
    var checker: java.util.Timer? = null

    /**
     * Reloaded from HelperPlaylist on resume, on each changePlaylist tick and in
     * addSongOnEmptyAllowed; playAtDo indexes into it by position.
     */
    lateinit var playlist : ArrayList<Song>

    /**
     * Assigned only inside onResume's UI-thread block, so addSongOnEmptyAllowed, playShuffle and
     * the menu need that block to have run, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var playlistAdapter: PlaylistAdapter

    lateinit var playlistRecycler: RecyclerView

    /**
     * Last currentVideoId the timer acted on; a tick that reads a different id redraws the list
     * once and then stores the new id.
     */
    var oldRunVideoId: String? = ""

    /**
     * One of "current", "next", "previous", "playlistItem", "shuffle" or "addOnEmpty"; it is not
     * reset after use, so onActivityResult acts on the last mode stored.
     */
    var toPlayMode = ""

    /**
     * Read only when toPlayMode is "playlistItem".
     */
    var toPlayPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = this.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        // Only on a fresh start, not on recreation, the state is set to stopped, so the first
        // timer ticks show Play rather than Stop; commit writes synchronously.
        if(savedInstanceState == null) {
            sharedPref.edit().putString("youtubeState", "stopped").commit()
        }

        setContentView(R.layout.playlist)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener{
            // Same rule as onBackPressed: as the only activity in its task it opens the main
            // screen as root instead of only finishing.
            if(isTaskRoot) {
                HelperActivity.showMainAsRoot(this)
            } else {
                finish()
            }
        }
        findViewById<ImageView>(R.id.toolbarSearch).setOnClickListener{
            HelperActivity.showSearch(this)
        }

        // Play, Previous and Next share one pattern: an empty playlist goes to addSongOnEmpty,
        // which handles permission itself; otherwise a missing permission stores the mode for
        // onActivityResult.
        findViewById<ImageView>(R.id.youtubePlayerPlay).setOnClickListener {
            if (HelperPlaylist.getPlaylistObject(this).size == 0) {
                // 1. no song add current
                addSongOnEmpty()
            } else {
                if(!HelperYoutube.canPlayVideo(this)) {
                    toPlayMode = "current"
                    HelperYoutube.askOverlayPermission(this)
                } else {
                    HelperPlaylist.playCurrent(this)
                }
            }
        }

        findViewById<ImageView>(R.id.youtubePlayerStop).setOnClickListener {
            HelperPlaylist.stop(this)
        }

        findViewById<ImageView>(R.id.youtubePlayerPrevious).setOnClickListener {
            if (HelperPlaylist.getPlaylistObject(this).size == 0) {
                // 1. no song add current
                addSongOnEmpty()
            } else {
                if(!HelperYoutube.canPlayVideo(this)) {
                    toPlayMode = "previous"
                    HelperYoutube.askOverlayPermission(this)
                } else {
                    HelperPlaylist.playPrevious(this)
                }
            }
        }

        findViewById<ImageView>(R.id.youtubePlayerNext).setOnClickListener {
            if (HelperPlaylist.getPlaylistObject(this).size == 0) {
                // 1. no song add current
                addSongOnEmpty()
            } else {
                if(!HelperYoutube.canPlayVideo(this)) {
                    toPlayMode = "next"
                    HelperYoutube.askOverlayPermission(this)
                } else {
                    HelperPlaylist.playNext(this)
                }
            }
        }
        HelperAnalysis.logContentViewFirebase(this, "Playlist", "")
    }

    override fun onResume() {
        super.onResume()
        // homeData is set only when HelperData returns non-null; otherwise it keeps its earlier
        // value or stays uninitialized.
        HelperData.getHomeData(this)?.let { homeData = it }

        // The playlist is read off the main thread; every view change is posted back with
        // runOnUiThread.
        Thread {
            playlist = HelperPlaylist.getPlaylistObject(this)
            runOnUiThread {
                // A new adapter and layout manager are made on every resume, so the list matches
                // storage after coming back from other screens.
                playlistAdapter = PlaylistAdapter(playlist)
                playlistRecycler = findViewById(R.id.playlistRecycler)
                playlistRecycler.layoutManager = LinearLayoutManager(this)
                playlistRecycler.adapter = playlistAdapter


                val currentId = sharedPref.getString("currentVideoId", "")

                // currentPosition ends as the index of the current song, or -1 if no song matches
                // currentVideoId.
                var index = 0
                var currentPosition =  -1
                for (song in playlist) {
                    if (song.song_id == currentId) {
                        currentPosition = index
                        break
                    }
                    index++
                }
                if(currentPosition > -2) {
                    playlistRecycler.scrollToPosition(currentPosition -1)
                }

                // Built anew on each resume and anchored at the More button, whose click listener
                // is replaced each time.
                val popup = PopupMenu(this, findViewById<ImageView>(R.id.youtubePlayerMore))
                popup.inflate(R.menu.menu_playlist_more)
                popup.setOnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.nav_playlist_shuffle -> {
                            // Without permission the fill waits with the shuffle, in
                            // onActivityResult.
                            if (HelperPlaylist.getPlaylistObject(this).size == 0 && HelperYoutube.canPlayVideo(this)) {
                                // 1. no song add current
                                addSongOnEmpty()
                            }

                            if(!HelperYoutube.canPlayVideo(this)) {
                                toPlayMode = "shuffle"
                                HelperYoutube.askOverlayPermission(this)
                            } else {
                                playShuffle()
                            }
                            // change order
                        }
                        R.id.nav_playlist_remove_all -> {
                            // Storage is emptied before the adapter, so the saved list and the
                            // shown list agree.
                            HelperPlaylist.setPlaylist(this, ArrayList())
                            playlistAdapter.removeAll()
                            // delete all view
                        }
                        R.id.nav_playlist_auto_add_recommendation -> {
                            HelperPlaylist.addSongRecommendation(this)
                        }
                    }
                    true
                }

                findViewById<ImageView>(R.id.youtubePlayerMore).setOnClickListener {
                    popup.show()
                }

                findViewById<ImageView>(R.id.youtubePlayerRepeat).setOnClickListener {
                    HelperPlaylist.toggleRepeat(this)
                }

                runChecker = true
                // Ticks every 2000 ms, starting at once. A timer is started on each resume and
                // onPause cancels it, as does the next resume.
                checker?.cancel()
                // Arguments are the thread name, non-daemon (false), 0 ms delay and 2000 ms
                // period; the body runs on the timer's thread, so views are touched only inside
                // runOnUiThread.
                checker = fixedRateTimer("default", false, 0, 2000) {
                    if(oldRunVideoId != sharedPref.getString("currentVideoId", "")) {
                        oldRunVideoId = sharedPref.getString("currentVideoId", "")
                        runOnUiThread {
                            // Every row is redrawn when the current video id changes.
                            playlistAdapter.notifyDataSetChanged()
                        }
                    }

                    // Posted on every tick whether or not anything changed, so the repeat tint and
                    // the Play/Stop swap follow preference changes within about one period.
                    runOnUiThread {
                        val repeat = sharedPref.getBoolean("repeatPlaylist", false)
                        // One tint marks repeat on, the other repeat off; SRC_IN keeps the icon
                        // shape and replaces its colour.
                        if(repeat) {
                            findViewById<ImageView>(R.id.youtubePlayerRepeat).setColorFilter(Color.parseColor("#f7966f"), PorterDuff.Mode.SRC_IN)
                        } else {
                            findViewById<ImageView>(R.id.youtubePlayerRepeat).setColorFilter(Color.parseColor("#858788"), PorterDuff.Mode.SRC_IN)
                        }

                        val playerState = sharedPref.getString("youtubeState", "")
                        // Only the exact value "played" shows Stop; any other or missing state
                        // shows Play.
                        if(playerState == "played") {
                            findViewById<ImageView>(R.id.youtubePlayerPlay).visibility = View.GONE
                            findViewById<ImageView>(R.id.youtubePlayerStop).visibility = View.VISIBLE
                        } else {
                            findViewById<ImageView>(R.id.youtubePlayerPlay).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.youtubePlayerStop).visibility = View.GONE
                        }

                        val playlistUpdated = sharedPref.getBoolean("changePlaylist", false)
                        println(playlistUpdated)
                        if(playlistUpdated) {
                            // The flag is cleared before reloading, so one change gives one
                            // refresh and a later change sets it again.
                            sharedPref.edit().putBoolean("changePlaylist", false).commit()
                            playlist = HelperPlaylist.getPlaylistObject(this@ActivityPlaylist)

                            // Same search as in the resume block; selected stays -1 when no song
                            // matches currentVideoId.
                            var selected =  -1
                            var i = 0
                            for (song in playlist) {
                                if (song.song_id == sharedPref.getString("currentVideoId", "")) {
                                    selected = i
                                    break
                                }
                                i++
                            }

                            playlistAdapter.replace(playlist)
                            playlistRecycler.scrollToPosition(selected)
                        }
                    }

                    // Checked at the end of the tick, for a tick already running when onPause
                    // cancels the timer.
                    if(!runChecker) {
                        // Inside the fixedRateTimer lambda, this is the TimerTask, so this cancels
                        // the timer and not the activity.
                        this.cancel()
                    }
                }
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        // The flag is cleared first so a tick already running stops itself; cancel stops further
        // ticks.
        runChecker = false
        checker?.cancel()
    }

    override fun onBackPressed() {
        if(this.isTaskRoot) {
            HelperActivity.showMainAsRoot(this)
        } else {
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Nothing runs if permission is still missing, and toPlayMode then stays as stored.
        if (requestCode == 5469) {
            if (HelperYoutube.canPlayVideo(this)) {
                if(toPlayMode == "current") {
                    HelperPlaylist.playCurrent(this)
                }
                if(toPlayMode == "next") {
                    HelperPlaylist.playNext(this)
                }
                if(toPlayMode == "previous") {
                    HelperPlaylist.playPrevious(this)
                }
                if(toPlayMode == "playlistItem") {
                    playAtDo(toPlayPosition)
                }
                if(toPlayMode == "shuffle") {
                    // The fill comes first so playShuffle reads the filled list from storage.
                    addSongOnEmptyAllowed()
                    playShuffle()
                }
                if(toPlayMode == "addOnEmpty") {
                    addSongOnEmptyAllowed()
                }
            }
        }
    }

    /**
     * Fills an empty playlist right away when playback is allowed, otherwise defers as
     * "addOnEmpty".
     */
    fun addSongOnEmpty() {
        if(!HelperYoutube.canPlayVideo(this)) {
            toPlayMode = "addOnEmpty"
            HelperYoutube.askOverlayPermission(this)
        } else {
            addSongOnEmptyAllowed()
        }
    }

    /**
     * Emptiness is checked again because this can run later from onActivityResult. Steps: clear
     * currentVideoId, add from the home recommendation, reload, start play with the application
     * context, then show the list; for example, if three songs are added, play receives those
     * three.
     */
    fun addSongOnEmptyAllowed() {
        playlist = HelperPlaylist.getPlaylistObject(this)
        if (playlist.size == 0) {
            sharedPref.edit().putString("currentVideoId", "").commit()
            HelperPlaylist.addFromHomeRecommendation(this)
            playlist = HelperPlaylist.getPlaylistObject(this)
            HelperPlaylist.play(this.applicationContext, playlist)
            playlistAdapter.replace(playlist)
        }
    }

    fun setExpanded() {
        // setExpanded(true) opens the app bar fully, animating by default.
        findViewById<AppBarLayout>(R.id.appbar).setExpanded(true)
    }

    /**
     * pos is an index into playlist; it is saved in toPlayPosition while permission is requested.
     */
    fun playAt(pos: Int) {
        if(!HelperYoutube.canPlayVideo(this)) {
            toPlayMode = "playlistItem"
            toPlayPosition = pos
            HelperYoutube.askOverlayPermission(this)
        } else {
            playAtDo(pos)
        }
    }

    fun playAtDo(pos: Int) {
        // pos must be a valid index of playlist as last loaded; the title and artist are logged
        // after play starts.
        HelperYoutube.playVideo(this, playlist[pos])
        HelperAnalysis.logContentViewFirebase(this, "Playlist", "play-playlist-single: ${playlist.get(pos).artist} - ${playlist.get(pos).title}")
    }

    fun playShuffle() {
        // A fresh copy from storage is shuffled; only the adapter gets the new order, and this
        // method does not call setPlaylist.
        var shuffle = HelperPlaylist.getPlaylistObject(this.applicationContext)
        Collections.shuffle(shuffle)

        var index = 0
        var currentPosition  = -1
        for (song in shuffle) {
            if (song.song_id == sharedPref.getString("currentVideoId", "")) {
                currentPosition = index
                break
            }
            index++
        }

        // The current song is swapped to the top. Example: [A,B,C] with B current shuffles to
        // [C,A,B]; currentPosition = 2, and the swap gives [B,A,C].
        if(currentPosition != -1) {
            Collections.swap(shuffle, 0, currentPosition)
        }

        playlistAdapter.replace(shuffle)
        // The top row holds the current song after the swap, or a random song when none matched.
        playlistRecycler.scrollToPosition(0)
    }
}
