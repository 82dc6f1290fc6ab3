/*
 * Supplies the identity fields that every backend log carries: the Firebase uid, the device
 * locale's country and the Android ID. loginLog posts all three on sign-in. It ignores the
 * response and only logs errors.
 */
package com.welbevel.id

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.firebase.auth.FirebaseAuth
import org.json.JSONObject
import java.util.Locale

/**
 * Who uses the app: the signed-in account, the device and its country.
 */
object HelperAccount {

    /**
     * The signed-in Firebase user's uid, "" when nobody is signed in.
     */
    @JvmStatic
    fun getGoogleUID(context: Context): String {
        return FirebaseAuth.getInstance().currentUser?.uid ?: ""
    }

    /**
     * Uses the default locale, not the SIM or network. Under Robolectric it is "US", as ArtistTest
     * expects.
     */
    fun getCountryID(context: Context): String {
        return Locale.getDefault().country
    }

    /**
     * The platform's per-device id, with "" when the lookup returns null.
     */
    fun getDeviceID(context: Context): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    /**
     * The POST is queued, and nothing is reported back to the caller.
     */
    fun loginLog(context: Context) {
        val queue = HelperRecommendation.requestQueue(context)
        val params = JSONObject()
        params.put("user_id", getGoogleUID(context))
        params.put("country", getCountryID(context))
        params.put("device_id", getDeviceID(context))

        val jsonRequest = JsonObjectRequest(Request.Method.POST, "https://lyrics-api.example/api/lyrics/login_log", params,
            {}, { Log.w("myApp", it.toString()) })
        // Waits 30 s, then 60 s, then 120 s, because the timeout doubles on each of the 2 retries.
        jsonRequest.retryPolicy = DefaultRetryPolicy(30000, 2, 1f)
        queue.add(jsonRequest)
    }
}
