/*
 * Shows one song's lyric, play, love and share controls, and its comment list. onCreate reads the
 * Song from the "songData" extra, records the visit, then either shows a stored lyric at once or
 * shows a spinner. It then sends two Volley requests: one for the lyric and one for the comments.
 * Both the stored lyric and the fetched lyric go through showLyric, which also copies the video id
 * into songData, so the play icon and onActivityResult use the latest data. The love icon changes
 * before the server answers and changes back if the server call fails.
 */
package com.welbevel.id

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Shows one song passed in by the previous screen, then its lyric and comments from the API. A
 * lyric stored from an earlier visit shows at once.
 */
class ActivityLyric : AppCompatActivity() {

    /**
     * Set at the start of onCreate, before any listener can run. The screen must be opened with a
     * Serializable Song under "songData", as HelperActivity.showLyric does. Otherwise the extras!!
     * or the cast throws and the screen never opens.
     */
    lateinit var songData: Song

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lyric)

        // Asks for dark status-bar icons, for use on a light toolbar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // ------- Back and search ------- //
        val container = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        container.findViewById<ImageView>(R.id.lyricToolbarBack).setOnClickListener {
            finish()
        }
        container.findViewById<ImageView>(R.id.lyricToolbarSearch).setOnClickListener {
            HelperActivity.showSearch(this)
        }

        // ------- Song from the previous screen ------- //
        songData = intent.extras!!.getSerializable("songData") as Song

        findViewById<TextView>(R.id.lyricTitle).text = songData.title
        findViewById<TextView>(R.id.lyricArtist).text = songData.artist

        // History, the recommendation refresh and the analytics event all run on every visit,
        // including when the lyric never loads. The event name is "Artist - Title".
        HelperData.addHistory(this, songData)
        HelperRecommendation.recommendationRefresher(this)
        HelperAnalysis.logContentViewFirebase(this, "Lyric", songData.artist + " - " + songData.title)

        // ------- Stored lyric, else wait for the API ------- //
        val storedLyric = HelperData.fetchOneLyricHistory(this, songData.song_id)
        // The API request below still runs when a stored lyric exists. Its answer calls showLyric
        // a second time and replaces the stored copy.
        if (storedLyric != null) {
            showLyric(storedLyric)
        } else {
            // The spinner stays up until showLyric or the lyric request's error handler hides it.
            findViewById<ProgressBar>(R.id.lyricProgress).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lyricContent).visibility = View.GONE
        }

        // ------- Play, love, share ------- //
        findViewById<ImageView>(R.id.lyricPlayIcon).setOnClickListener {
            HelperYoutube.playVideoDirect(this, songData)
        }

        // HelperCollection.isLoved answers from the cached collections right away, so the first
        // icon state reflects the last fetch and not the server.
        HelperCollection.isLoved(this, songData.song_id) { love -> if (love != null) setLove() else setUnlove() }
        findViewById<ImageView>(R.id.lyricLoveIcon).setOnClickListener {
            // The cache is read again on each tap. Whether the tap loves or unloves depends on the
            // cache at that moment, not on the icon.
            HelperCollection.isLoved(this, songData.song_id) { love ->
                if (love != null) {
                    // update the icon first, revert it if the request fails
                    setUnlove()
                    // Unloving needs the collection item, whose id is the backend's own id for the
                    // entry, not the song id.
                    HelperCollection.unLove(this, love) { status -> if (!status) setLove() }
                } else {
                    setLove()
                    // The title is stored as "Artist - Title", the same text used for sharing and
                    // analytics.
                    HelperCollection.love(this, "lyric", songData.song_id, songData.artist + " - " + songData.title, songData.slug) { status ->
                        if (!status) setUnlove()
                    }
                }
            }
        }

        // Built once from songData, so a video id set later by showLyric does not change it.
        val shareTitle = songData.artist + " - " + songData.title
        findViewById<ImageView>(R.id.lyricWAIcon).setOnClickListener {
            HelperSharer.shareWA(this, songData.slug, shareTitle, "lyric", songData.song_id)
        }
        findViewById<ImageView>(R.id.lyricFBIcon).setOnClickListener {
            HelperSharer.shareFB(this, songData.slug, shareTitle, "lyric", songData.song_id)
        }
        findViewById<ImageView>(R.id.lyricShareIcon).setOnClickListener {
            HelperSharer.shareCommon(this, songData.slug, shareTitle, "lyric", songData.song_id)
        }

        // ------- Load lyric and comments from API ------ //
        val queue = HelperRecommendation.requestQueue(this)
        // Fetches the lyric by song_id. The response must parse as a Lyric.
        val lyricRequest = JsonObjectRequest(Request.Method.GET, "https://lyrics-api.example/api/lyrics/lyric_by_id/" + songData.song_id, null,
            Response.Listener { response ->
                Thread {
                    // Parsing and saving to history run on a plain background thread. Only
                    // showLyric goes back to the UI thread, because it touches views.
                    val lyric = Gson().fromJson(response.toString(), Lyric::class.java)
                    HelperData.addLyricHistory(this, lyric)
                    runOnUiThread {
                        showLyric(lyric)
                    }
                }.start()
            },
            Response.ErrorListener {
                // On failure, only the spinner is hidden. If no stored lyric was shown, the
                // content area stays GONE and the screen shows no lyric text.
                Log.w("myApp", it.toString())
                Toast.makeText(this, "Internet/sistem offline", Toast.LENGTH_SHORT).show()
                findViewById<ProgressBar>(R.id.lyricProgress).visibility = View.GONE
            }
        )
        // Volley's policy: 30 s for the first try and up to 2 retries. With multiplier 1.0 each
        // timeout doubles, so the waits are 30 s, 60 s and 120 s.
        lyricRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1.0f)
        queue.add(lyricRequest)

        val commentRequest = JsonArrayRequest(Request.Method.GET, "https://lyrics-api.example/api/lyrics/comments/" + songData.song_id, null,
            Response.Listener { response ->
                val comments: ArrayList<Comment> = Gson().fromJson(response.toString(), object : TypeToken<ArrayList<Comment>>() {}.type)
                // The RecyclerView is set up only when comments arrive. On error, the comment
                // wrapper keeps whatever visibility the layout gives it.
                val commentRecycler = findViewById<RecyclerView>(R.id.lyricCommentRecycler)
                commentRecycler.layoutManager = LinearLayoutManager(this)
                commentRecycler.isNestedScrollingEnabled = false
                commentRecycler.adapter = CommentCustomAdapter(comments)
                // An empty array hides the whole comment section, including its heading.
                findViewById<LinearLayout>(R.id.lyricCommentWrapper).visibility = if (comments.size > 0) View.VISIBLE else View.GONE
            },
            Response.ErrorListener {
                Log.w("myApp", it.toString())
            }
        )
        commentRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1.0f)
        queue.add(commentRequest)
    }

    /**
     * May run twice per visit: once from storage and once from the API. Each call swaps the
     * spinner for the content and overwrites all text fields.
     */
    fun showLyric(lyric: Lyric) {
        // A song opened from the feed has no video id; the lyric brings it.
        songData.youtube_embed = lyric.youtube_embed

        findViewById<ProgressBar>(R.id.lyricProgress).visibility = View.GONE
        findViewById<LinearLayout>(R.id.lyricContent).visibility = View.VISIBLE
        findViewById<TextView>(R.id.lyricText).text = lyric.lyric
        // The count is followed by a localized label, for example 12 becomes "12 " plus the
        // loved_count string.
        findViewById<TextView>(R.id.lyricLovedCount).text = lyric.loved.toString() + " " + resources.getString(R.string.loved_count)
        findViewById<TextView>(R.id.lyricViewCount).text = lyric.views.toString() + " " + resources.getString(R.string.view_count)
    }

    /**
     * Filled heart, tinted with SRC_IN so that only the icon's own pixels take the color.
     */
    fun setLove() {
        findViewById<ImageView>(R.id.lyricLoveIcon).setImageResource(R.drawable.ic_favorite_black_24dp)
        findViewById<ImageView>(R.id.lyricLoveIcon).setColorFilter(Color.parseColor("#FF7043"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Outline heart with a grey tint. It is also used to revert a failed love.
     */
    fun setUnlove() {
        findViewById<ImageView>(R.id.lyricLoveIcon).setImageResource(R.drawable.ic_favorite_border_black_24dp)
        findViewById<ImageView>(R.id.lyricLoveIcon).setColorFilter(Color.parseColor("#6F6F6F"), PorterDuff.Mode.SRC_IN)
    }

    /**
     * Runs when the user returns from the overlay settings screen that
     * HelperYoutube.askOverlayPermission opened with this request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // overlay permission asked by the play icon
        if (requestCode == 5469 && HelperYoutube.canPlayVideo(this)) {
            // Play is tried again only when the overlay permission is now granted. If the user
            // declined, nothing happens.
            HelperYoutube.playVideoDirect(this, songData)
        }
    }
}
