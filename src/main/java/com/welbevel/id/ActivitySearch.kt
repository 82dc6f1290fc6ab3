/*
 * Runs a search screen that lists saved keywords and cached top searches as suggestions, then
 * queries a lyrics search endpoint with Volley and shows the matching artists and songs. onCreate
 * reads the history from SharedPreferences and then calls showSearchForm, which resets the field,
 * opens the keyboard, loads homeData if needed and builds the suggestion list. Pressing Enter or
 * tapping a suggestion calls getSearch, which swaps the suggestions for the results area and sends
 * the request. On success, a worker thread saves the updated history and parses the response, and
 * the UI thread then fills both lists.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.search.*

import java.net.URLEncoder

class ActivitySearch : AppCompatActivity() {

    lateinit var sharedPref: SharedPreferences
    /**
     * Holds the most recent keyword first. Worker threads replace it as a whole, and
     * listOutKeywordHistory reads it on the UI thread.
     */
    lateinit var searchHistory: ArrayList<Search>
    /**
     * Stays unset when no home data is cached or parsing gives null, so every read checks
     * isInitialized first.
     */
    lateinit var homeData: HomeData
    lateinit var searchResult: SearchResult
    /**
     * Mirrors the toolbar text through the TextWatcher and is read by the Enter handler and by
     * analytics.
     */
    var searchTerm: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.search)

        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        sharedPref = getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        val searchHistoryRaw = sharedPref.getString("searchHistory", "")
        // An empty string means no history is saved, because that is the default returned when the
        // key is absent.
        if (searchHistoryRaw == "") {
            searchHistory = arrayListOf()
            showSearchForm()
        } else {
            Thread(Runnable {
                searchHistory =
                    Gson().fromJson(
                        searchHistoryRaw,
                        object : TypeToken<ArrayList<Search>>() {}.type
                    )
                // showSearchForm waits until searchHistory is assigned, because it reads that
                // lateinit field and would throw if it ran earlier.
                runOnUiThread(Runnable { showSearchForm() })
            }).start()
        }

        searchToolbarText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Programmatic setText calls also land here, so clearing the field in
                // showSearchForm empties searchTerm and hides the reset icon.
                searchTerm = s.toString()
                if (s.toString() == "") {
                    toolbarResetIcon.visibility = View.GONE
                } else {
                    toolbarResetIcon.visibility = View.VISIBLE
                }
            }
        })

        searchToolbarText.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // Enter sends both a down and an up event, so acting only on ACTION_UP runs one
                // search per key press.
                if (event.action == KeyEvent.ACTION_UP) {

                    if (searchTerm != "") {
                        getSearch(searchTerm)
                    } else {
                        // An empty term consumes the event and starts no search.
                        return@OnKeyListener true
                    }

                    return@OnKeyListener false
                }
            }
            false
        })

        toolbarResetIcon.setOnClickListener {
            showSearchForm()
        }

        searchToolbarBack.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(toolbar_item_container.getWindowToken(), 0)
            finish()
        }
    }

    fun showSearchForm() {
        searchHistoryReycler.visibility = View.VISIBLE

        searchArtistWrapper.visibility = View.GONE
        searchArtistReycler.visibility = View.GONE

        searchSongWrapper.visibility = View.GONE
        searchSongRecycler.visibility = View.GONE


        searchToolbarText.setText("")
        searchToolbarText.requestFocus();
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(searchToolbarText, InputMethodManager.SHOW_FORCED)

        // Home data is parsed only once. If parsing yields null, the next call tries again.
        if (this::homeData.isInitialized) {
            listOutKeywordHistory()
        } else {
            Thread(Runnable {
                var homeDataRaw = sharedPref.getString("homeData", "")
                Gson().fromJson(homeDataRaw, HomeData::class.java)?.let { homeData = it }
                runOnUiThread(Runnable { listOutKeywordHistory() })
            }).start()
        }
    }

    fun listOutKeywordHistory() {
        // History comes first, so recent keywords are listed before top searches, and distinct
        // drops later duplicates.
        // Without cached home data (no home fetch has succeeded) there are no top searches.
        var allkeyword =
            (searchHistory.plus(if (this::homeData.isInitialized) homeData.top_search else listOf())).distinct()
        // Tapping a suggestion runs the same path as pressing Enter.
        val recentSearchAdapter = RecentSearchAdapter(ArrayList(allkeyword), fun(keyword: String) {
            getSearch(keyword)
        })
        searchHistoryReycler.layoutManager = LinearLayoutManager(this)
        searchHistoryReycler.setNestedScrollingEnabled(false)
        searchHistoryReycler.adapter = recentSearchAdapter
    }

    private fun getSearch(keyword: String) {

        searchToolbarText.setText("")
        // Clearing and then appending leaves the cursor after the keyword, and the watcher sets
        // searchTerm to the keyword before the analytics call at the end.
        searchToolbarText.append(keyword)

        searchFragmentProgress.visibility = View.VISIBLE

        searchFragmentScroller.visibility = View.GONE
        searchHistoryReycler.visibility = View.GONE

        searchArtistWrapper.visibility = View.VISIBLE
        searchArtistReycler.visibility = View.VISIBLE

        searchSongWrapper.visibility = View.VISIBLE
        searchSongRecycler.visibility = View.VISIBLE

        toolbarResetIcon.visibility = View.VISIBLE

        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(searchToolbar.getWindowToken(), 0)

        val queue = HelperRecommendation.requestQueue(this)
        // URLEncoder uses form encoding, so "love song" becomes "love+song" in the path.
        val url = "https://lyrics.example/api/lyrics/search/" + URLEncoder.encode(keyword, "UTF-8")

        val jsonRequest = JsonObjectRequest(Request.Method.GET, url, null,
            Response.Listener { response ->
                Thread(Runnable {
                    // The history changes only after a successful response. For example, history
                    // [A, B, C] plus a search for B gives [B, A, B, C]. Distinct turns that into
                    // [B, A, C], using Search's equals, and three entries are kept.
                    searchHistory.add(0, Search(keyword))
                    searchHistory = ArrayList(searchHistory.distinct())

                    // keep only the three most recent keywords
                    var top = if (searchHistory.size > 2) 3 else searchHistory.size
                    searchHistory = ArrayList(searchHistory.subList(0, top))
                    // commit writes synchronously, which blocks only this worker thread.
                    sharedPref.edit().putString("searchHistory", Gson().toJson(searchHistory))
                        .commit()

                    // The response is parsed off the main thread. The adapters are built
                    // afterwards on the UI thread, since views can only be touched there.
                    searchResult = Gson().fromJson(response.toString(), SearchResult::class.java)

                    runOnUiThread(Runnable {
                        searchFragmentProgress.visibility = View.GONE
                        searchFragmentScroller.visibility = View.VISIBLE

                        var artistHomeCustomAdapter = HomeArtistCustomAdapter(searchResult.artists)
                        // A span count of 1 with horizontal orientation puts the artists in a
                        // single sideways-scrolling row, while the songs below use two vertical
                        // columns.
                        searchArtistReycler.layoutManager =
                            GridLayoutManager(
                                this,
                                1,
                                GridLayoutManager.HORIZONTAL,
                                false
                            )
                        searchArtistReycler.adapter = artistHomeCustomAdapter

                        var adapterSongs = HomeSongCustomAdapter(searchResult.songs)
                        searchSongRecycler.layoutManager = GridLayoutManager(this, 2)
                        searchSongRecycler.setNestedScrollingEnabled(false)
                        searchSongRecycler.adapter = adapterSongs
                    })
                }).start()
            },
            Response.ErrorListener { error ->
                Log.w("myApp", error.toString())
                // On failure the history and the previous results are left as they were, and only
                // the progress view is hidden again.
                Toast.makeText(this, "Internet/sistem offline", Toast.LENGTH_SHORT).show()
                searchFragmentProgress.visibility = View.GONE
                searchFragmentScroller.visibility = View.VISIBLE
            })

        // Each attempt waits up to 30000 ms, and a maximum of 2 retries allows up to three
        // attempts, with the default backoff multiplier applied between them.
        jsonRequest.retryPolicy =
            DefaultRetryPolicy(
                30000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        // Add the request to the RequestQueue.
        queue.add(jsonRequest)

        // By this point searchTerm already equals keyword because of the setText and append above.
        HelperAnalysis.logContentViewFirebase(this, "Search", "search: " + searchTerm)
    }
}
