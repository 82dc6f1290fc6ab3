/*
 * Keeps cached home data and two recent-item lists, one of songs and one of lyrics, as Gson JSON
 * in the private "lyricPref" preferences. Each add method reads its list through the matching get
 * method, puts the new item first, drops equal duplicates, trims the list and writes it all back.
 * Each fetch method searches that same list by song_id.
 */
package com.welbevel.id

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object HelperData {

    @JvmStatic
    fun getHomeData(context: Context) : HomeData? {
        val sharepref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        var prefData = sharepref.getString("homeData", "")
        // Null until a home fetch has succeeded and cached its data.
        var homeData: HomeData? = Gson().fromJson(prefData, HomeData::class.java)

        return homeData
    }

    fun addHistory(context: Context, song: Song) {
        val sharepref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val oldHistory = getHistoryList(context)

        // Inserting before distinct() matters: distinct keeps the first occurrence, so a re-added
        // song moves to the front and its older copy is dropped.
        oldHistory.add(0, song)

        val historyDistinct = arrayListOf<Song>()
        historyDistinct.addAll(oldHistory.distinct())

        // keep at most 99 entries
        val endIndex = if (historyDistinct.size>98) 99 else historyDistinct.size
        val history = arrayListOf<Song>()
        history.addAll(historyDistinct.subList(0,endIndex))

        sharepref.edit().putString("viewHistory", Gson().toJson(history)).commit()
    }

    fun fetchOneHistory(context: Context, songId: String): Song?{
        // singleOrNull returns null both when nothing matches and when two or more stored entries
        // share the song_id.
        return getHistoryList(context).filter { it.song_id == songId }.singleOrNull()
    }

    fun getHistoryList(context: Context) : ArrayList<Song> {
        val sharepref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        var historyString = sharepref.getString("viewHistory", "")
        var gson = Gson()
        // The TypeToken keeps the generic element type that erasure would lose, so Gson builds
        // Song objects rather than maps.
        var type = object : TypeToken<ArrayList<Song>>() {}.type
        var history = arrayListOf<Song>()
        // With no stored value an empty mutable list is returned, so callers can add to it
        // directly.
        if(historyString != "") history = gson.fromJson(historyString, type)

        return history
    }

    fun addLyricHistory(context: Context, lyric: Lyric) {
        val sharepref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val oldHistory = getLyricHistoryList(context)

        // Same move-to-front, dedup and trim as addHistory, stored under its own key.
        oldHistory.add(0, lyric)

        val historyDistinct = arrayListOf<Lyric>()
        historyDistinct.addAll(oldHistory.distinct())

        // keep at most 99 entries
        val endIndex = if (historyDistinct.size>98) 99 else historyDistinct.size
        val history = arrayListOf<Lyric>()
        history.addAll(historyDistinct.subList(0,endIndex))

        sharepref.edit().putString("lyricHistory", Gson().toJson(history)).commit()
    }

    fun fetchOneLyricHistory(context: Context, songId: String): Lyric?{
        return getLyricHistoryList(context).filter { it.song_id == songId }.singleOrNull()
    }

    fun getLyricHistoryList(context: Context) : ArrayList<Lyric> {
        val sharepref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        var historyString = sharepref.getString("lyricHistory", "")
        var gson = Gson()
        var type = object : TypeToken<ArrayList<Lyric>>() {}.type
        var history = arrayListOf<Lyric>()
        if(historyString != "") history = gson.fromJson(historyString, type)

        return history
    }
}
