/*
 * Keeps a song playlist as a JSON array under the "playlist" key of the private "lyricPref"
 * preferences, and drives playback through it. Each method reloads the list with
 * getPlaylistObject, reads or changes it, and writes it back whole with a synchronous commit, so
 * no list is cached between calls. Navigation finds the current song by matching the stored
 * currentVideoId against song_id, then hands a Song to HelperYoutube.playVideo. When playNext
 * reaches the end without repeat, addSongRecommendation extends the list, falling back to shuffled
 * home top songs when both the list and the recommendations are empty.
 */
package com.welbevel.id

import android.content.Context
import com.google.gson.Gson
import org.json.JSONArray

object HelperPlaylist {
    @JvmStatic
    fun addSongRecommendation(context: Context, callback: (Boolean) -> Unit = {}) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        var songList = HelperPlaylist.getPlaylistObject(context)
        // Seeds recommendations with at most the five most recent songs: 8 songs give indices 3 to
        // 7, while 3 songs are all used.
        val last5list = if (songList.size > 4) {
            ArrayList(songList.subList(songList.size - 5, songList.size))
        } else {
            songList
        }
        val last5Ids = ArrayList<String>()
        for (item in last5list) last5Ids.add(item.song_id)

        HelperRecommendation.getSongRecommendation(context, last5Ids) { returnValue ->
            if (returnValue != null) {
                for (song in returnValue) {
                    // check if already added to playlist
                    val itemPosition =
                        songList.indexOfFirst { it.song_id == song.song_id }
                    // Songs whose song_id is already listed are skipped, so existing entries keep
                    // their order and only new ones are appended at the end.
                    if (itemPosition == -1) {
                        songList.add(song)
                    }
                }
                // Size zero here means the stored list was empty and no recommendation came back;
                // up to ten home top songs are then appended instead, each written by addToEnd.
                if (songList.size == 0) {
                    HelperPlaylist.addFromHomeRecommendation(context)
                    sharedPref.edit().putBoolean("changePlaylist", true).commit()
                    callback(true)
                } else {
                    // The changePlaylist flag is set only after the new list has been committed.
                    HelperPlaylist.setPlaylist(context, songList) {
                        sharedPref.edit().putBoolean("changePlaylist", true).commit()
                        callback(true)
                    }
                }
            } else {
                // A null result leaves the stored list untouched and reports false.
                callback(false)
            }
        }
    }

    fun addFromHomeRecommendation(context: Context) {
        // Missing home data returns without writing anything.
        val homeData = HelperData.getHomeData(context) ?: return
        // The shuffle reorders the home data's own list in place; take(10) yields fewer songs when
        // fewer exist.
        homeData.top_songs.shuffle()
        val shortList= homeData.top_songs.take(10)
        for (song in shortList) {
            // Each call reloads and rewrites the stored list and skips songs whose song_id is
            // already present.
            HelperPlaylist.addToEnd(context, song)
        }
    }

    fun toggleRepeat(context: Context) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val isRepeating = sharedPref.getBoolean("repeatPlaylist", false)
        // commit writes synchronously, so a read right after this sees the flipped value.
        sharedPref.edit().putBoolean("repeatPlaylist", !isRepeating).commit()
    }

    fun getPlaylistObject(context: Context): ArrayList<Song> {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val tempString = sharedPref.getString("playlist", "")
        // A missing key yields the default empty string, so absent and empty both give a new empty
        // list; each call builds a fresh list that callers may change freely.
        if (tempString == "") {
            return ArrayList()
        } else {
            val playlistArray = JSONArray(tempString)
            val playlist = ArrayList<Song>()
            for (i in 0 until playlistArray.length()) {
                // Each array element is turned back into its JSON text and parsed on its own into
                // a Song.
                playlist.add(
                    Gson()
                        .fromJson(playlistArray.get(i).toString(), Song::class.java)
                )
            }
            return playlist
        }
    }

    fun addToFirst(context: Context, songData: Song) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val playlist = HelperPlaylist.getPlaylistObject(context)
        val itemPosition =
            playlist.indexOfFirst { it.song_id == songData.song_id }
        // A song that is already listed stays where it is; the list is still written back
        // unchanged.
        if (itemPosition == -1) {
            playlist.add(0, songData)
        }

        sharedPref.edit().putString("playlist", Gson().toJson(playlist))
            .commit()
    }

    fun addToEnd(context: Context, songData: Song) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val playlist = HelperPlaylist.getPlaylistObject(context)
        val itemPosition =
            playlist.indexOfFirst { it.song_id == songData.song_id }
        // Same rule as addToFirst, but a new song goes to the end.
        if (itemPosition == -1) {
            playlist.add(songData)
        }

        sharedPref.edit().putString("playlist", Gson().toJson(playlist))
            .commit()
    }

    fun play(
        context: Context,
        songList: ArrayList<Song>,
        callback: (Boolean) -> Unit = {}
    ) {
        // An empty list reports false and leaves the stored playlist as it was.
        if (songList.size == 0) {
            callback(false)
        } else {
            // Replaces the stored playlist wholesale before playing, so later navigation works
            // over songList; the result of playVideo is passed through to the caller.
            HelperPlaylist.setPlaylist(context, songList)
            val firstSong = songList[0]
            HelperYoutube.playVideo(context, firstSong) { result -> callback(result) }
        }
    }

    fun setPlaylist(
        context: Context,
        songList: ArrayList<Song>,
        callback: (Boolean) -> Unit = {}
    ) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        sharedPref.edit().putString("playlist", Gson().toJson(songList))
            .commit()
        // Always reports true, called synchronously after the commit.
        callback(true)
    }

    fun playNext(context: Context) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        var playlist = HelperPlaylist.getPlaylistObject(context)
        if (playlist.size == 0) {
            return
        }
        val videoId = sharedPref.getString("currentVideoId","")
        // Gives -1 when the current id is not in the list.
        val currentPosition =
            playlist.indexOfFirst { it.song_id == videoId }
        // Example: with 4 songs, position 3 is the end; with repeat on, playback wraps to index 0,
        // otherwise recommendations are fetched.
        if (currentPosition == playlist.size - 1 &&
            sharedPref.getBoolean("repeatPlaylist", false) == true
        ) {
            HelperYoutube.playVideo(context, playlist[0])
        } else if (currentPosition == playlist.size - 1 &&
            sharedPref.getBoolean("repeatPlaylist", false) == false
        ) {
            // end of playlist: extend it with recommendations, then play the next one
            HelperPlaylist.addSongRecommendation(context) {
                // Reloads the playlist because the recommendation step rewrites the stored one;
                // currentPosition + 1 then points at the first song appended after the old end.
                // When nothing was appended (offline, or only songs already listed), none plays.
                playlist = HelperPlaylist.getPlaylistObject(context)
                playlist.getOrNull(currentPosition + 1)?.let { HelperYoutube.playVideo(context, it) }
            }
        } else {
            // Also covers a current song that isn't listed: position -1 plays index 0.
            HelperYoutube.playVideo(context, playlist[currentPosition + 1])
        }
    }

    fun playPrevious(context: Context) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val playlist = HelperPlaylist.getPlaylistObject(context)
        if (playlist.size == 0) {
            return
        }
        val videoId = sharedPref.getString("currentVideoId","")
        var currentPosition =
            playlist.indexOfFirst { it.song_id == videoId }
        // Wraps backward without checking repeatPlaylist: from the first song, or when the current
        // one isn't listed, the last song plays (index 3 of 4).
        if (currentPosition == 0 || currentPosition == -1) {
            HelperYoutube.playVideo(context, playlist[playlist.size - 1])
        } else {
            HelperYoutube.playVideo(context, playlist[currentPosition - 1])
        }
    }

    fun playCurrent(context: Context) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val playlist = HelperPlaylist.getPlaylistObject(context)
        if (playlist.size == 0) {
            return
        }
        val videoId = sharedPref.getString("currentVideoId","")
        var currentPosition =
            playlist.indexOfFirst { it.song_id == videoId }
        // An unknown current song falls back to the first one.
        if (currentPosition == -1) {
            currentPosition = 0
        }
        HelperYoutube.playVideo(context, playlist[currentPosition])
    }

    fun stop(context: Context) {
        val sharedPref =
            context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        // Only raises videoPlayCount by one, starting from 0 when absent; the playlist is not
        // touched here.
        sharedPref.edit()
            .putInt("videoPlayCount", sharedPref.getInt("videoPlayCount", 0) + 1)
            .commit()
    }
}
