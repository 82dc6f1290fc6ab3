/*
 * Shows one artist's page. It takes the Artist passed in the launching intent and draws its name
 * and picture at once, then fetches the artist's details over HTTP with Volley. The details fill
 * in the profile, song count, a two-column song grid and a horizontal row of similar artists.
 * Until the response arrives only the progress bar is visible; the response handler parses the
 * JSON with Gson on a background thread and posts all view changes back through runOnUiThread.
 * Songs with a non-empty youtube_embed are kept, sorted by title, in filteredSong, which both
 * play-all buttons hand to the playlist helper. When playback is not yet allowed, the tapped
 * button is recorded in afterPermission and onActivityResult resumes that same play-all once the
 * check passes.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso
import java.util.ArrayList

class ActivityArtist : AppCompatActivity() {

    lateinit var sharedPref : SharedPreferences


    /**
     * Starts as the Artist from the intent; its picture is overwritten by the fetched detail's
     * picture once the response arrives.
     */
    lateinit var artistData: Artist
    /**
     * Assigned on the background parsing thread and read only inside the runOnUiThread block that
     * follows it, so it is set before any view code touches it.
     */
    lateinit var detailArtistData: ArtistDetail

    /**
     * Only assigned when the request succeeds; the play-all listeners that read it are registered
     * in that same block, so it is initialized before either play method can run.
     */
    lateinit var filteredSong: ArrayList<Song>

    /**
     * Records which play-all button asked for the overlay permission: "top", "bottom", or empty
     * when none did; onActivityResult uses it to resume the right action.
     */
    var afterPermission : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.artist)


        // ------- Shared Preferences ------------- //
        sharedPref = getSharedPreferences("lyricPref", Context.MODE_PRIVATE)


        // ------- Status bar terang (ikon gelap) ------- //
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR


        // ------- Back to home ------- //
        val container = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        container.findViewById<ImageView>(R.id.artistToolbarBack).setOnClickListener {
            finish()
        }


        // ------- Show Cari Lagu ------- //
        val containerSearch = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        containerSearch.findViewById<ImageView>(R.id.artistToolbarSearch).setOnClickListener {
            HelperActivity.showSearch(this)
        }


        // ------- Ambil Artist Data dari Activity Sebelumnya ------- //
        val extras = intent.extras
        // Requires the launching intent to carry an Artist under "artistData"; with no extras the
        // !! throws, and a value of another type fails the cast.
        artistData = extras!!.getSerializable("artistData") as Artist


        // ------- Artist Name ------- //
        val artistName = this.findViewById<TextView>(R.id.artistName)
        artistName.text = artistData.artist


        // ------- Image ------- //
        if (artistData.picture != "") {
            // Shows the picture passed in right away; if the artist came without one, the wrapper
            // stays hidden until the fetched details provide a picture.
            Picasso.with(this)
                .load(artistData.picture)
                .fit()
                .centerCrop()
                .into(findViewById<RoundedImageView>(R.id.artistImage))
        }
        else{
            this.findViewById<ConstraintLayout>(R.id.artistImageWrapper).visibility = View.GONE
        }


        // ------- Hidden --------- //
        this.findViewById<ProgressBar>(R.id.artistProgress).visibility = View.VISIBLE
        // These sections stay hidden behind the progress bar until the request either succeeds or
        // fails; both paths make them visible again.
        this.findViewById<LinearLayout>(R.id.artistContent).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.relatedArtistWrapper).visibility = View.GONE
        this.findViewById<LinearLayout>(R.id.artistSongWrapper).visibility = View.GONE


        // ---------- Share SOSMED ---------- /
        this.findViewById<ImageView>(R.id.artistFBIcon).setOnClickListener {
            // Each share target gets the same path built from the slug (for example, slug "abc"
            // gives "artist/abc"), plus the name, the "artist" type and the id.
            HelperSharer.shareFB(this, "artist/"+artistData.artist_slug, artistData.artist, "artist", artistData.artist_id)
        }
        this.findViewById<ImageView>(R.id.artistWAIcon).setOnClickListener {
            HelperSharer.shareWA(this, "artist/"+artistData.artist_slug, artistData.artist, "artist", artistData.artist_id)
        }
        this.findViewById<ImageView>(R.id.artistShareIcon).setOnClickListener {
            HelperSharer.shareCommon(this, "artist/"+artistData.artist_slug, artistData.artist, "artist", artistData.artist_id)
        }


        // ------- Load Artist dari API ------ //
        val queue = HelperRecommendation.requestQueue(this)
        // The artist id is appended to the path, and the JSON response is deserialized into
        // ArtistDetail.
        val url = "https://lyrics-api.example/api/lyrics/artist_by_id/"+artistData.artist_id

        // Request a JSON response from the provided URL.
        val artistRequest = JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener { response ->

                Thread{
                    // convert response to object
                    detailArtistData = Gson().fromJson(response.toString(), ArtistDetail::class.java)

                    // View changes must happen on the main thread, so all drawing waits here until
                    // the Gson parse above has finished.
                    runOnUiThread{
                        // Show content
                        this.findViewById<ProgressBar>(R.id.artistProgress).visibility = View.GONE
                        this.findViewById<LinearLayout>(R.id.artistContent).visibility = View.VISIBLE
                        this.findViewById<LinearLayout>(R.id.relatedArtistWrapper).visibility = View.VISIBLE
                        this.findViewById<LinearLayout>(R.id.artistSongWrapper).visibility = View.VISIBLE

                        // Artist Profile
                        if(detailArtistData.summary != ""){
                            val artistProfile = this.findViewById<TextView>(R.id.artistProfile)
                            artistProfile.text = detailArtistData.summary
                        }
                        else{
                            // An empty summary hides the whole profile section, which also removes
                            // the tap target that expands the text.
                            this.findViewById<LinearLayout>(R.id.artistContent).visibility = View.GONE
                        }

                        // Image
                        artistData.picture = detailArtistData.picture
                        // The fetched picture replaces the one from the intent, so an empty
                        // fetched picture hides the image even if one was shown at start.
                        if (artistData.picture != "") {
                            // Hidden above when the artist came without a picture.
                            this.findViewById<ConstraintLayout>(R.id.artistImageWrapper).visibility = View.VISIBLE
                            Picasso.with(this)
                                .load(artistData.picture)
                                .fit()
                                .centerCrop()
                                .into(findViewById<RoundedImageView>(R.id.artistImage))
                        }
                        else{
                            this.findViewById<ConstraintLayout>(R.id.artistImageWrapper).visibility = View.GONE
                        }

                        // Song Count
                        val artistSongCount = this.findViewById<TextView>(R.id.artistSongCount)
                        val songCountPrefix = this.resources.getString(R.string.artist_song_count)
                        // The string resource is a format template filled with the total song
                        // count, including songs without a video; for example, 12 songs put 12
                        // into its placeholder.
                        artistSongCount.text = String.format(songCountPrefix, detailArtistData.songs.size)

                        // Song Wrapper label
                        val artistSongLabel = this.findViewById<TextView>(R.id.artistSongLabel)
                        val artistSongLabelTemplate = this.resources.getString(R.string.artist_name_song)
                        artistSongLabel.text = String.format(artistSongLabelTemplate, detailArtistData.artist)


                        // set artist name on each song
                        for (item in detailArtistData.songs){
                            // Copies the artist's name onto every song before the songs reach the
                            // grid adapter and the playlist.
                            item.artist = detailArtistData.artist
                        }

                        // ambil hanya lagu yg ada youtubenya
                        filteredSong = ArrayList(detailArtistData.songs.filter {  x ->
                            x.youtube_embed != ""
                        })

                        // Sorted by title for play order. For example, of five songs where two
                        // have an empty youtube_embed, the grid below shows all five while
                        // play-all queues the other three in title order.
                        filteredSong = ArrayList(filteredSong.sortedWith(compareBy { it.title }))

                        // Play-all handlers are attached only when at least one playable song
                        // exists, and only the top button is made visible here.
                        if (filteredSong.size > 0) {
                            // play all
                            this.findViewById<LinearLayout>(R.id.playAllTop).setOnClickListener {
                                // Without permission, this button is remembered and permission is
                                // requested; onActivityResult finishes the action after the user
                                // returns.
                                if(!HelperYoutube.canPlayVideo(this)){
                                    afterPermission = "top"
                                    HelperYoutube.askOverlayPermission(this)
                                }
                                else{
                                    playAllTop()
                                }
                            }
                            this.findViewById<LinearLayout>(R.id.playAll).setOnClickListener {
                                if(!HelperYoutube.canPlayVideo(this)){
                                    afterPermission = "bottom"
                                    HelperYoutube.askOverlayPermission(this)
                                }
                                else{
                                    playAllBottom()
                                }
                            }
                            this.findViewById<LinearLayout>(R.id.playAllTop).visibility = View.VISIBLE
                        }

                        // Hidden wrapper if less than 1
                        if (detailArtistData.songs.size == 0) {
                            val wrapper = this.findViewById<LinearLayout>(R.id.artistSongWrapper)
                            wrapper.visibility = View.GONE
                        }

                        // Draw
                        val songSorted = ArrayList(detailArtistData.songs.sortedWith(compareBy { it.title }))
                        // The grid gets every song sorted by title, not just the playable ones in
                        // filteredSong.
                        val artistSongReyclerAdapter = ArtistSongCustomAdapter(songSorted)
                        val artistSongReycler = this.findViewById<RecyclerView>(R.id.artistSongRecycler)
                        // Two columns; nested scrolling is turned off so the list does not scroll
                        // separately from its parent.
                        artistSongReycler.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 2)
                        artistSongReycler.isNestedScrollingEnabled = false
                        artistSongReycler.adapter = artistSongReyclerAdapter

                        // Hidden wrapper if less than 1
                        if (detailArtistData.similar_artists.size == 0) {
                            val relatedWrapper = this.findViewById<LinearLayout>(R.id.relatedArtistWrapper)
                            relatedWrapper.visibility = View.GONE
                        }


                        // Draw Related Artist
                        val relatedReyclerAdapter = HomeArtistCustomAdapter(detailArtistData.similar_artists)
                        val relatedArtistReycler = this.findViewById<RecyclerView>(R.id.relatedArtistRecycler)
                        // A span count of 1 with horizontal orientation lays the similar artists
                        // out in a single sideways-scrolling row.
                        relatedArtistReycler.layoutManager = androidx.recyclerview.widget.GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false)
                        relatedArtistReycler.adapter = relatedReyclerAdapter

                    }

                }.start()

            },
            Response.ErrorListener {
                // Once the request has failed after its retries, the user is told the service is
                // offline, and the sections are revealed with whatever the layout already holds,
                // since no detail data was parsed.
                Log.w("myApp", it.toString())

                Toast.makeText(this, "Internet/sistem offline", Toast.LENGTH_SHORT).show()

                this.findViewById<ProgressBar>(R.id.artistProgress).visibility = View.GONE
                this.findViewById<LinearLayout>(R.id.artistContent).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.relatedArtistWrapper).visibility = View.VISIBLE
                this.findViewById<LinearLayout>(R.id.artistSongWrapper).visibility = View.VISIBLE

            }
        )

        // Run Request
        artistRequest.retryPolicy = DefaultRetryPolicy(
            30000,
            2,
            1.0f
        )
        // The retry policy above starts at a 30 s timeout with 2 retries and multiplier 1.0, so
        // Volley waits 30 s, then 60 s, then 120 s before the error listener runs.
        queue.add(artistRequest)


        // Show full
        this.findViewById<LinearLayout>(R.id.artistContent).setOnClickListener {
            val artistProfile = this.findViewById<TextView>(R.id.artistProfile)
            // Toggles between a 10-line preview and the expanded text (500 lines), with the text
            // selectable only when expanded; if the layout starts at another maxLines value, the
            // first tap collapses it to 10.
            if (artistProfile.maxLines == 10) {
                artistProfile.maxLines = 500
                this.findViewById<TextView>(R.id.artistProfile).setTextIsSelectable(true)
            } else {
                artistProfile.maxLines = 10
                this.findViewById<TextView>(R.id.artistProfile).setTextIsSelectable(false)
            }
        }

        // iklan
        // iklan default bawah
        val adView:AdView = findViewById(R.id.artistAd)
        // The ad loads independently of the artist request.
        adView.loadAd(HelperAd.admobBuilder())

        // iklan default bawah fail
        adView.adListener = object: AdListener() {
            // A failed ad load removes the banner from the layout so it leaves no empty space.
            override fun onAdFailedToLoad(errorCode : Int) {
                // Code to be executed when an ad request fails.
                findViewById<AdView>(R.id.artistAd).visibility = View.GONE

            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // overlay permission request
        if (requestCode == 5469){
            if(HelperYoutube.canPlayVideo(this)){

                if(afterPermission == "top") {
                    playAllTop()
                }

                if(afterPermission == "bottom") {
                    playAllBottom()
                }

            }
        }
    }

    /**
     * Hands filteredSong to the playlist helper; only when its callback reports true does it log
     * an analytics event and open the playlist.
     */
    fun playAllTop(){
        HelperPlaylist.play(this, filteredSong){
            if(it) {
                HelperAnalysis.logContentViewFirebase(this, "Playlist", "play-all-artist-top: "+artistData.artist)
                HelperActivity.showPlaylist(this)
            }
        }

    }
    /**
     * Same as playAllTop apart from the "bottom" event label, so analytics can tell which button
     * started playback.
     */
    fun playAllBottom(){
        HelperPlaylist.play(this, filteredSong){
            if(it) {
                HelperAnalysis.logContentViewFirebase(this, "Playlist", "play-all-artist-bottom: "+artistData.artist)
                HelperActivity.showPlaylist(this)
            }
        }
    }
}
