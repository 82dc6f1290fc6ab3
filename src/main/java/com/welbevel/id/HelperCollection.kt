/*
 * isLoved answers only from the cached JSON, never from the network. love and unLove post a change
 * through change, which re-fetches all collections with getCollections. That refresh rewrites the
 * cache before the caller is told, so an isLoved call made in the callback already sees the new
 * state. A failed fetch leaves the old cache in place.
 */
package com.welbevel.id

import android.content.Context
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject

/**
 * The signed-in user's collections on the backend, cached as JSON text in the "lovedData"
 * preference. The "loved" collection holds the loved songs.
 */
object HelperCollection {

    /**
     * Reports the collections' JSON text, or "" when the request fails.
     */
    @JvmStatic
    fun getCollections(context: Context, callback: (String) -> Unit = {}) {
        // The same preference file as playback and the other helpers. Other code that clears
        // "lovedData" also resets what isLoved sees.
        val sharedPref = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        val queue = HelperRecommendation.requestQueue(context)
        val url = "https://api.backend.example/api/collections/" + HelperAccount.getGoogleUID(context)

        val jsonRequest = JsonArrayRequest(Request.Method.GET, url, null,
            {
                // commit writes synchronously, so the cache is updated before the callback runs.
                sharedPref.edit().putString("lovedData", it.toString()).commit()
                callback(it.toString())
            }, {
                Log.w("myApp", it.toString())
                // "" signals failure. A successful empty result is "[]", which is not "".
                callback("")
            })
        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)
    }

    /**
     * Answers from the cache: the song's item in the "loved" collection, or null.
     */
    fun isLoved(context: Context, songId: String, callback: (CollectionItem?) -> Unit) {
        // A missing key gives "", which is the state after a logout or before the first fetch.
        val lovedRaw = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE).getString("lovedData", "")
        if (lovedRaw == "") {
            callback(null)
            return
        }
        // The cache must be a JSON array of Collection objects. Malformed text makes Gson throw
        // here.
        val collections: ArrayList<Collection> = Gson().fromJson(lovedRaw, object : TypeToken<ArrayList<Collection>>() {}.type)
        val loved = collections.firstOrNull { it.name == "loved" }
        // null when there is no "loved" collection, when its items are null, or when no item has
        // this song id. For example, "[]" gives no collections, so the answer is null.
        callback(loved?.items?.firstOrNull { it.item_id == songId })
    }

    fun love(context: Context, type: String, itemId: String, title: String, slug: String, callback: (Boolean) -> Unit) {
        val params = JSONObject()
        params.put("user_id", HelperAccount.getGoogleUID(context))
        params.put("type", type)
        params.put("item_id", itemId)
        params.put("item_title", title)
        // The slug and title are stored with the item so the loved list can show and open it
        // without another lookup.
        params.put("item_slug", slug)
        change(context, "love", params, callback)
    }

    fun unLove(context: Context, item: CollectionItem, callback: (Boolean) -> Unit) {
        val params = JSONObject()
        params.put("user_id", HelperAccount.getGoogleUID(context))
        // Removes by the item's own id, taken from the cached CollectionItem, not by the song id.
        params.put("id", item.id)
        change(context, "unlove", params, callback)
    }

    /**
     * Posts the change, then refreshes the cache from the backend before reporting.
     */
    private fun change(context: Context, action: String, params: JSONObject, callback: (Boolean) -> Unit) {
        val queue = HelperRecommendation.requestQueue(context)
        val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://api.backend.example/api/collections/$action", params,
            {
                // The reported status is the refresh's result. A POST that succeeded but whose
                // refresh failed is reported as false.
                getCollections(context) { callback(it != "") }
            }, {
                Log.w("myApp", it.toString())
                // A failed POST skips the refresh, so the cache still shows the state before the
                // change.
                callback(false)
            })
        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)
    }
}
