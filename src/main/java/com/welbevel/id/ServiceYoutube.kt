/*
 * Shows a floating YouTube video window over other apps, playing the Song passed in the start
 * intent. onStartCommand inflates the overlay, starts the player, wires the touch and button
 * listeners, then adds the view through WindowManager at a position saved in the "lyricPref"
 * preferences. A play counter kept in those preferences marks each start. A once-a-second check on
 * the main looper compares it with this start's value and, if the screen is off or a newer start
 * bumped the counter, releases the player and removes the window. controlHider fades the control
 * bar after five seconds without interaction, and setPlayerSize sets the size and visible buttons
 * for "small", "normal" or "large".
 */
package com.welbevel.id

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PixelFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class ServiceYoutube : Service() {

    /**
     * Generation counter for controlHider: each call bumps it, and a pending fade runs only if no
     * later call has bumped it again.
     */
    var youtubeControlCount = 0
    /**
     * Window type chosen once per start and reused when drag events rebuild the layout params.
     */
    var layoutFlag = 0
    lateinit var sharedPref: SharedPreferences
    /**
     * Reassigned on every start. The player and button listeners read this field when they fire
     * rather than keeping their own copy.
     */
    lateinit var songData: Song

    /**
     * Binding is not supported; the service only runs through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        sharedPref = getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        // Kept as vars because the drag listener updates them. The pair 0,0 is read below as "no
        // saved position".
        var youtubeX = sharedPref.getInt("youtubeX", 0)
        var youtubeY = sharedPref.getInt("youtubeY", 0)

        // Overlay windows on API 26 and later must use TYPE_APPLICATION_OVERLAY; older releases
        // use TYPE_PHONE.
        layoutFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }

        // Throws if the intent, its extras or the "songData" entry is missing, or if the entry is
        // not a Song.
        songData = intent!!.extras!!.getSerializable("songData") as Song

        // This start's id. The first start stores 1 and a second start stores 2, so within about a
        // second the first overlay's check sees 2 != 1 and tears itself down.
        val videoPlayCount = sharedPref.getInt("videoPlayCount", 0) + 1

        // commit writes synchronously, so the new count is stored before the first check below
        // reads it.
        sharedPref.edit().putInt("videoPlayCount", videoPlayCount).commit()

        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        val app = application

        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val youtubeLayoutWrapper = inflater.inflate(R.layout.youtube_player_overlay, null, false)
        val youTubePlayerView = youtubeLayoutWrapper.findViewById<YouTubePlayerView>(R.id.youtubePlayer)

        // Player setup finishes asynchronously. The video is loaded from second 0 only once
        // onReady fires.
        youTubePlayerView.initialize(object : AbstractYouTubePlayerListener() {
            override fun onReady(youTubePlayer: YouTubePlayer) {
                val videoId = songData.youtube_embed
                val startSeconds = 0F
                youTubePlayer.loadVideo(videoId, startSeconds)
            }

            override fun onStateChange(
                youTubePlayer: YouTubePlayer,
                state: PlayerConstants.PlayerState
            ) {

                // When a video finishes, the playlist helper is asked to move on.
                if(state == PlayerConstants.PlayerState.ENDED) {
                    HelperPlaylist.playNext(app)
                }

                if(state == PlayerConstants.PlayerState.PAUSED) {
                    sharedPref.edit().putString("youtubeState", "paused").commit()
                }

                super.onStateChange(youTubePlayer, state)
            }
        })

        // Lets playback continue when the player view is not visible.
        youTubePlayerView.enableBackgroundPlayback(true);

        // check if screen on
        val mainHandler = Handler(Looper.getMainLooper())
        // Polls once per second on the main thread, so it can touch the views and the window
        // directly.
        val myRunnable = object : Runnable {
            override fun run() {

                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                // isInteractive exists from API 20; older releases only offer isScreenOn.
                val isScreenOn = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) pm.isInteractive else pm.isScreenOn // check if screen is on

                // Both conditions must hold to keep this overlay alive: the screen is on and no
                // newer start has changed the stored count.
                if(isScreenOn && sharedPref.getInt("videoPlayCount", 0) == videoPlayCount) {

                    sharedPref.edit().putString("youtubeState", "played").commit()

                    // Reschedules itself; the else branch never reposts, which ends the loop.
                    mainHandler.postDelayed(this, 1000)

                } else {

                    // if screen off or another video started, hide the player, stop playing and
                    // take its window away
                    val youtubePlayerWrapper = youtubeLayoutWrapper.findViewById<LinearLayout>(R.id.youtubePlayerWrapper)
                    // Teardown order: hide the wrapper, release the player, detach the window,
                    // then drop any pending posts on this start's own handler.
                    youtubePlayerWrapper.visibility = View.GONE
                    youtubeLayoutWrapper.findViewById<YouTubePlayerView>(R.id.youtubePlayer).release() // stop playing
                    wm.removeView(youtubeLayoutWrapper)
                    // The handler was created for this start only, so passing null clears just
                    // this overlay's queued runnables.
                    mainHandler.removeCallbacksAndMessages(null)
                    sharedPref.edit().putString("youtubeState", "stopped").commit()

                }
            }
        }
        // Posting instead of calling directly runs the first check after onStartCommand has added
        // the window.
        mainHandler.post(myRunnable)

        // trigger to dim controls after 5 seconds
        controlHider(youtubeLayoutWrapper)

        // set default size
        setPlayerSize(youtubeLayoutWrapper, sharedPref.getString("youtubeSize", "normal"))

        // attach event to show controls
        youtubeLayoutWrapper.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Only a finger-down shows the control bar. Every event, including moves and
                // lifts, restarts the fade timer.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    youtubeLayoutWrapper.findViewById<LinearLayout>(R.id.youtubePlayerControl).visibility = View.VISIBLE
                }

                controlHider(youtubeLayoutWrapper)

                // Consuming the event keeps the rest of the gesture coming to this listener.
                return true
            }
        })

        // decrease player size
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSmaller).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                // Steps down one size per tap: large to normal, normal to small. At small nothing
                // changes.
                var youtubeSize = sharedPref.getString("youtubeSize", "normal")

                if(youtubeSize == "large") {
                    // Each new size is saved before it is applied, so the next start opens at the
                    // same size.
                    sharedPref.edit().putString("youtubeSize", "normal").commit()
                    setPlayerSize(youtubeLayoutWrapper, "normal")
                } else if(youtubeSize == "normal") {
                    sharedPref.edit().putString("youtubeSize", "small").commit()
                    setPlayerSize(youtubeLayoutWrapper, "small")
                }
            }
        })

        // increase player size
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerBigger).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                var youtubeSize = sharedPref.getString("youtubeSize", "normal")

                // Steps up one size per tap: small to normal, normal to large. At large nothing
                // changes.
                if(youtubeSize == "small") {
                    sharedPref.edit().putString("youtubeSize", "normal").commit()
                    setPlayerSize(youtubeLayoutWrapper, "normal")
                } else if(youtubeSize == "normal") {
                    sharedPref.edit().putString("youtubeSize", "large").commit()
                    setPlayerSize(youtubeLayoutWrapper, "large")
                }
            }
        })

        // open song
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSong).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                val track = Bundle()

                // Logs an analytics content-view event with the current artist and title.
                HelperAnalysis.logContentViewFirebase(this@ServiceYoutube,"Playlist", "player-open-song: "+ songData.artist +" - " + songData.title)

                track.putSerializable("songData", songData)
                val intent = Intent(this@ServiceYoutube, ActivityLyric::class.java)
                // NEW_TASK is needed to launch an activity from a Service context. CLEAR_TOP
                // reuses an existing ActivityLyric in that task, clearing the activities above it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                intent.putExtras(track)
                startActivity(intent)
            }
        })

        // open playlist menu
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPlaylist).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                HelperAnalysis.logContentViewFirebase(this@ServiceYoutube,"Playlist", "player-open-playlist: "+ songData.artist +" - " + songData.title)

                val intent = Intent(this@ServiceYoutube, ActivityPlaylist::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        })
        // open previous song
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPrevious).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                // Leaves the move to the playlist helper. This overlay's own song data is not
                // changed here.
                HelperPlaylist.playPrevious(application)

                HelperAnalysis.logContentViewFirebase(this@ServiceYoutube,"Playlist", "player-previous: "+ songData.artist +" - " + songData.title)

            }
        })

        // open next song
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerNext).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {

                controlHider(youtubeLayoutWrapper)

                HelperPlaylist.playNext(application)

                HelperAnalysis.logContentViewFirebase(this@ServiceYoutube,"Playlist", "player-next: "+ songData.artist +" - " + songData.title)

            }
        })

        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerClose).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // Close does not remove the window itself; it leaves that to HelperPlaylist.stop.
                HelperPlaylist.stop(application)
            }
        })

        // on move video
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerMove).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                controlHider(youtubeLayoutWrapper)


                if (event.action == MotionEvent.ACTION_MOVE) {
                    // Raw coordinates are screen-based. Subtracting the height puts the window's
                    // bottom edge at the finger: with the finger at y 1200 and a window 300 px
                    // tall, y becomes 900.
                    youtubeX = event.rawX.toInt()
                    youtubeY = event.rawY.toInt() - youtubeLayoutWrapper.height

                    // Fresh params always use TOP|LEFT gravity, so x and y are offsets from the
                    // top-left corner, even when the window first opened anchored bottom-right.
                    val params = WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        layoutFlag,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT
                    )
                    params.gravity = Gravity.TOP or Gravity.LEFT
                    params.x = youtubeX
                    params.y = youtubeY

                    // The position is saved on every move event, so the window reopens where it
                    // was last dragged.
                    sharedPref.edit().putInt("youtubeX", youtubeX).commit()
                    sharedPref.edit().putInt("youtubeY", youtubeY).commit()

                    wm.updateViewLayout(youtubeLayoutWrapper, params)

                }

                return true
            }
        })

        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            layoutFlag,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )

        // With BOTTOM|RIGHT gravity these offsets would count from the bottom-right corner. That
        // gravity is only used when both are 0.
        params.x = youtubeX
        params.y = youtubeY

        // A saved 0,0 is read as "never moved", so a window dragged to exactly the top-left corner
        // reopens at the bottom-right.
        if(youtubeX == 0 && youtubeY == 0) {
            params.gravity = Gravity.BOTTOM or Gravity.RIGHT
        } else {
            params.gravity = Gravity.TOP or Gravity.LEFT
        }

        // Adding an overlay window needs the draw-over-other-apps permission; without it this call
        // throws.
        wm.addView(youtubeLayoutWrapper, params)

        // After being killed, the service is not restarted, so there is no restart with a null
        // intent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stopping the service also tells the playlist helper to stop. The window itself is not
        // removed here.
        HelperPlaylist.stop(application)

    }

    /**
     * Makes the control bar fully opaque, then dims it to 0.3 after five seconds unless another
     * call comes first. Example: calls at 0 s and 3 s get tokens 1 and 2. At 5 s token 1 no longer
     * matches and nothing happens; at 8 s token 2 still matches and the bar dims.
     */
    fun controlHider(youtubeLayoutWrapper: View) {
        youtubeLayoutWrapper.findViewById<LinearLayout>(R.id.youtubePlayerControl).alpha = 1F
        youtubeControlCount++
        var token: Int = youtubeControlCount
        // The no-argument Handler binds to the calling thread's looper. Every caller here runs on
        // the main thread.
        val handler = Handler()
        handler.postDelayed({
            if (token == youtubeControlCount) {
                youtubeLayoutWrapper.findViewById<LinearLayout>(R.id.youtubePlayerControl).alpha = 0.3F
            }
        }, 5000)
    }

    /**
     * Hides the six size-dependent buttons so that setPlayerSize can show only the ones for the
     * chosen size. Close and move are left untouched.
     */
    fun iconHider(youtubeLayoutWrapper: View) {
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSmaller).visibility = View.GONE
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerBigger).visibility = View.GONE
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSong).visibility = View.GONE
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPlaylist).visibility = View.GONE
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPrevious).visibility = View.GONE
        youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerNext).visibility = View.GONE
    }

    /**
     * Any size other than the three known values leaves every size-dependent button hidden and the
     * player dimensions unchanged.
     */
    fun setPlayerSize(youtubeLayoutWrapper: View, size: String?) {

        iconHider(youtubeLayoutWrapper)

        val screenWidth = resources.displayMetrics.widthPixels

        if(size == "small") {

            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerBigger).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPlaylist).visibility = View.VISIBLE

            val layoutParemeter = youtubeLayoutWrapper.findViewById<YouTubePlayerView>(R.id.youtubePlayer).layoutParams
            // Integer division truncates before the 16:9 height is worked out. On a 1080 px wide
            // screen: small is 360 x 198 (360/16 = 22, x9), normal is 720 x 405 and large is 1080
            // x 603 (1080/16 = 67).
            layoutParemeter.width = screenWidth/3
            layoutParemeter.height = (screenWidth/3/16) * 9

        } else if(size == "normal") {
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSmaller).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerBigger).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSong).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPlaylist).visibility = View.VISIBLE

            val layoutParemeter = youtubeLayoutWrapper.findViewById<YouTubePlayerView>(R.id.youtubePlayer).layoutParams
            layoutParemeter.width = screenWidth/3*2
            layoutParemeter.height = ((screenWidth/3*2)/16) * 9
        } else if(size == "large") {
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSmaller).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerSong).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPlaylist).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerPrevious).visibility = View.VISIBLE
            youtubeLayoutWrapper.findViewById<ImageView>(R.id.youtubePlayerNext).visibility = View.VISIBLE

            val layoutParemeter = youtubeLayoutWrapper.findViewById<YouTubePlayerView>(R.id.youtubePlayer).layoutParams
            layoutParemeter.width = screenWidth
            layoutParemeter.height = (screenWidth/16) * 9
        }

        youtubeLayoutWrapper.requestFocus()
    }

    /**
     * Scales dp by densityDpi/160 and truncates the result. For example, 10 dp at 480 dpi gives 30
     * px.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        // At 480 dpi the factor is 3, and at 420 dpi it is 2.625.
        return (dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).toInt()
    }
}
