/*
 * Gathers every screen's start Intent in one place. The extra keys here match what each activity
 * reads: "songData", "artistData", "artistList" and "forceLoggedIn". Changing a key here without
 * changing the reading activity breaks that screen.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent

/**
 * Opens each screen with the extras its activity reads.
 */
object HelperActivity {

    /**
     * JvmStatic lets Java code call it as a static method on HelperActivity.
     */
    @JvmStatic
    fun showSearch(context: Context) = context.startActivity(Intent(context, ActivitySearch::class.java))

    fun showChat(context: Context) = context.startActivity(Intent(context, ActivityChat::class.java))

    fun showFeed(context: Context) = context.startActivity(Intent(context, ActivityFeed::class.java))

    fun showHistory(context: Context) = context.startActivity(Intent(context, ActivityHistory::class.java))

    fun showLoved(context: Context) = context.startActivity(Intent(context, ActivityLoved::class.java))

    fun showPlaylist(context: Context) = context.startActivity(Intent(context, ActivityPlaylist::class.java))

    fun showLogin(context: Context) = context.startActivity(Intent(context, ActivityLogin::class.java))

    /**
     * Must be an ArrayList so the list goes into the Intent as a Serializable extra.
     */
    fun showArtistList(context: Context, artistList: ArrayList<Artist>) {
        context.startActivity(Intent(context, ActivityArtistList::class.java).putExtra("artistList", artistList))
    }

    fun showArtist(context: Context, artist: Artist) {
        context.startActivity(Intent(context, ActivityArtist::class.java).putExtra("artistData", artist))
    }

    /**
     * ActivityLyric reads this extra with getSerializable and casts it to Song. Without it the
     * screen throws.
     */
    fun showLyric(context: Context, song: Song) {
        context.startActivity(Intent(context, ActivityLyric::class.java).putExtra("songData", song))
    }

    /**
     * ActivityMain as the root of a new task, so back from it leaves the app.
     */
    fun showMainAsRoot(context: Context, forceLoggedIn: Boolean = false) {
        val intent = Intent(context, ActivityMain::class.java)
        // CLEAR_TASK has effect only together with NEW_TASK. Both together drop every activity
        // below, such as the login screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // After a successful sign-in AccountTest expects this to be true.
        intent.putExtra("forceLoggedIn", forceLoggedIn)
        context.startActivity(intent)
    }
}
