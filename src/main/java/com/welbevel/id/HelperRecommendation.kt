/*
 * Fetches recommendations from the lyrics backend through one shared Volley queue and passes the
 * parsed results to callbacks. Home data is posted with the user, country and device IDs. Before
 * parsing, its raw JSON, a fetch count and a timestamp are cached in the lyricPref preferences.
 * Song recommendations are posted as a list of song IDs and returned as Song objects.
 * recommendationRefresher counts song views in the same preferences and starts a home fetch on
 * every third one. On success the callback runs on a new background thread; on error Volley calls
 * it with null.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date

object HelperRecommendation {

    private var requestQueue: RequestQueue? = null

    /**
     * The app's one request queue. Each new queue starts its own dispatcher threads, which are
     * never stopped, so every request goes through this one.
     */
    @JvmStatic
    @Synchronized
    fun requestQueue(context: Context): RequestQueue {
        // The application context is used so the long-lived queue never holds on to an Activity.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.applicationContext)
        return requestQueue!!
    }

    /**
     * The callback defaults to a no-op, so recommendationRefresher can call this only to refresh
     * the cached home data.
     */
    @JvmStatic
    fun getHomeData(context: Context, callback: (HomeData?) -> Unit = {}){

        val sharedPref  = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val queue = requestQueue(context)
        val params = JSONObject()
        params.put("user_id", HelperAccount.getGoogleUID(context))
        params.put("country",HelperAccount.getCountryID(context))
        params.put("device_id",HelperAccount.getDeviceID(context))

        val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://api.backend.example/api/lyrics/home_recommendation", params,
            {
                // Parsing and the blocking commit() writes run on this new thread, so a callback
                // that touches views must switch to the main thread itself.
                Thread {

                    sharedPref.edit().putInt("refreshRecommendationCount", sharedPref.getInt("refreshRecommendationCount", 0) +1).commit()
                    sharedPref.edit().putString("homeData",it.toString()).commit()
                    sharedPref.edit().putString("lastCacheUpdateV2", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())).commit()

                    callback(Gson().fromJson(it.toString(), HomeData::class.java))

                }.start()
            },{
                Log.w("myApp", it.toString())
                callback(null)
            })
        // Each request gets a 30-second initial timeout and up to two retries before the error
        // handler runs.
        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)

    }

    /**
     * Parse JSON from call API
     */

    fun getSongRecommendation(context: Context, songIds: ArrayList<String>, callback: (ArrayList<Song>?) -> Unit = {}){
        val queue = requestQueue(context)
        val params = JSONObject()
        params.put("song_ids", JSONArray(songIds))

        val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://api.backend.example/api/lyrics/song_recommendation", params,
            {
                Thread {
                    // The response must hold the song list under the result key, and Gson maps
                    // each element to a Song one at a time.
                    val jsonArray = JSONArray(it.get("result").toString())
                    val songRecommendation = ArrayList<Song>()
                    for (i in 0 until jsonArray.length()) {
                        songRecommendation.add(Gson().fromJson(jsonArray.get(i).toString(), Song::class.java))
                    }
                    callback(songRecommendation)
                    
                }.start()
            },{
                Log.w("myApp", it.toString())
                callback(null)
            })

        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)

    }

    fun recommendationRefresher(context: Context) {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        var songAccessCount = sharedPreferences.getInt("songAccessCount",0)

        val refreshHomeRecommendationPerAccess = 3
        // The count is read before it is incremented, so views 0, 3, 6 and so on start a fetch: 0
        // % 3 == 0 fetches, while 1 and 2 do not.
        if(songAccessCount%refreshHomeRecommendationPerAccess == 0) {
            getHomeData(context)
        }

        sharedPreferences.edit().putInt("songAccessCount", ++songAccessCount).commit()

    }
}
