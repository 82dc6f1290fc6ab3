/*
 * Sends usage events two ways: Firebase Analytics for screen views, and a backend POST for user
 * actions. Each backend record carries the same uid, country and device id as
 * HelperAccount.loginLog, plus the content fields.
 */
package com.welbevel.id

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONObject

/**
 * Screen views go to Firebase Analytics; actions go to the backend log that the trending feed
 * reads (get_logs).
 */
object HelperAnalysis {

    /**
     * Logged as a SELECT_CONTENT event. For example, ActivityLyric passes "Lyric" and "Artist -
     * Title".
     */
    @JvmStatic
    fun logContentViewFirebase(context: Context, contentType: String, contentName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName)
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * A signed-out user is sent with user_id "". The request is queued and its reply is ignored.
     */
    fun logAction(context: Context, type: String, action: String, slug: String, title: String, id: String) {
        val queue = HelperRecommendation.requestQueue(context)
        val params = JSONObject()
        params.put("user_id", HelperAccount.getGoogleUID(context))
        params.put("country", HelperAccount.getCountryID(context))
        params.put("device_id", HelperAccount.getDeviceID(context))
        params.put("content_type", type)
        params.put("action", action)
        params.put("content_slug", slug)
        params.put("content_title", title)
        params.put("content_id", id)

        val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://lyrics-api.example/api/lyrics/log", params,
            {}, { Log.w("myApp", it.toString()) })
        // Same policy as the other backend calls: up to three attempts, waiting 30, 60 and 120 s.
        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)
    }
}
