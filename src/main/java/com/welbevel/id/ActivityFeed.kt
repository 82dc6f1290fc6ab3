/*
 * Fetches a JSON array of log entries with Volley and shows it as a vertical RecyclerView list.
 * onCreate wires the toolbar back and search buttons, then queues a GET request. The success
 * listener parses the array with Gson, drops entries whose content_title was already seen, hands
 * the rest to FeedCustomAdapter and swaps the progress bar for the content wrapper. On any request
 * error the screen closes itself shortly after with a toast, so the list is shown only from a
 * successful response.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.blongho.country_data.World
import com.google.gson.Gson

class ActivityFeed: AppCompatActivity() {
    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feed)

        World.init(applicationContext)

        sharedPref = getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR


        val imgBack = findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.feedToolbarBack)

        imgBack.setOnClickListener {
            finish()
        }



        val imgSearch = findViewById<ConstraintLayout>(R.id.toolbar_item_container).findViewById<ImageView>(R.id.feedToolbarSearch)

        imgSearch.setOnClickListener {
            HelperActivity.showSearch(this)
        }



        val queue = HelperRecommendation.requestQueue(this)
        val url = "https://lyrics-api.example/api/lyrics/get_logs"

        val jsonArrayRequest =
            JsonArrayRequest(
                Request.Method.GET, url, null,
                Response.Listener { response ->
                    val collection = Gson().fromJson<ArrayList<Any>>(response.toString(), ArrayList<Any>()::class.java)

                    val songs: MutableList<Map<String, Any>> = arrayListOf()

                    // keep only the first entry for each content title
                    for (item in collection) {
                        val itemMap = item as Map<String, Any>

                        // Stays -1 unless an already kept entry has the same content_title; only
                        // whether it is still -1 matters afterwards.
                        var songIndex = -1

                        for (collect in songs) {
                            // Titles are compared with ==, which is equals, so entries that lack
                            // the key both read null and count as duplicates of each other.
                            // Example: titles A, B, A, C give A, B, C in that order, keeping the
                            // first A.
                            if (collect.get("content_title") == itemMap.get("content_title")) {
                                songIndex = songs.indexOf(collect)
                                break
                            }
                        }

                        if (songIndex == -1) {
                            println(itemMap)
                            songs.add(itemMap)
                        }
                    }


                    val adapter = FeedCustomAdapter(ArrayList(songs))
                    findViewById<RecyclerView>(R.id.feedRecycler).apply {
                        layoutManager = LinearLayoutManager(this@ActivityFeed)
                        // set the custom adapter to the RecyclerView
                        this.adapter = adapter
                    }


                    // The wrapper is revealed only after the adapter holds the filtered data, so
                    // it never appears empty while loading.
                    findViewById<ProgressBar>(R.id.feedProgressBar).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.feedWrapper).visibility = View.VISIBLE
                },
                Response.ErrorListener { error ->
                    Log.w("myApp", error.toString())
                    // Waits 100 ms on the main looper, then closes the screen and reports the
                    // failure with a toast.
                    Handler().postDelayed({
                        finish()
                        Toast.makeText(this, "Internet/sistem offline", Toast.LENGTH_SHORT).show()
                    }, 100)

                });



            // Each attempt may wait 30000 ms, with up to 2 retries (three attempts in all), and
            // the timeout grows by the default backoff multiplier on each retry.
            jsonArrayRequest.retryPolicy = DefaultRetryPolicy(
                30000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        // Adding to the queue sends the request in the background, so onCreate returns at once and
        // the screen stays on the progress bar until a listener runs.
        queue.add(jsonArrayRequest)



    }


}
