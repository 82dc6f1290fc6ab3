package com.welbevel.id

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Plays songs in ServiceYoutube's floating overlay, which needs the draw-over-other-apps permission.
 */
object HelperYoutube {

    @JvmStatic
    fun canPlayVideo(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
    }

    /**
     * The caller's onActivityResult receives request code 5469 when the user comes back.
     */
    fun askOverlayPermission(activity: Activity) {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
        activity.startActivityForResult(intent, 5469)
    }

    fun playVideo(context: Context, song: Song, callback: (Boolean) -> Unit = {}) {
        // HelperPlaylist and the playlist screen find the playing song by this id.
        context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE).edit()
            .putString("currentVideoId", song.song_id).commit()
        context.startService(Intent(context, ServiceYoutube::class.java).putExtra("songData", song))
        callback(true)
    }

    /**
     * The play icon of a song grid: the song goes first in the playlist and plays now.
     */
    fun playVideoDirect(context: Context, song: Song) {
        if (!canPlayVideo(context)) {
            if (context is Activity) askOverlayPermission(context)
            return
        }
        HelperPlaylist.addToFirst(context, song)
        playVideo(context, song)
    }
}
