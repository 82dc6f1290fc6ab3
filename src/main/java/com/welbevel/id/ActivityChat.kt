/*
 * Polls a chat API for a JSON array of messages and shows it in a list, and lets signed-in users
 * post new messages. onCreate sets runChat and starts a timer whose ticks call getChatlist. Each
 * successful fetch rebuilds the RecyclerView adapter and reveals the chat and input areas.
 * onDestroy clears runChat so the timer cancels itself on a later tick. A signed-in user's message
 * is posted, and on success the field is cleared and the list is fetched again.
 */
package com.welbevel.id

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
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
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.JsonObjectRequest
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

class ActivityChat : AppCompatActivity() {

    /**
     * Read by the timer thread on every tick. Once false, the timer stops after that tick's
     * request.
     */
    var runChat = false
    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat)

        sharedPref = this.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)

        val toolbarIcon = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        toolbarIcon.findViewById<ImageView>(R.id.chatToolbarBack)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        finish()
                    }
                })

        val search = findViewById<ConstraintLayout>(R.id.toolbar_item_container)
        search.findViewById<ImageView>(R.id.chatToolbarSearch)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        HelperActivity.showSearch(this@ActivityChat)
                    }
                })

        runChat = true

        // Nothing in this file changes it, so every poll passes true and scrolls to the end.
        val initial = true

        // interval chat
        kotlin.concurrent.timer("default", false, 0, 60000) {
            // Runs on the timer's own thread. The first tick fires at once (delay 0) and then
            // every 60000 ms. Volley delivers the listeners below to the main thread, where the
            // views are changed.
            getChatlist(initial)
            // The check follows the request, so the tick after onDestroy still queues one more
            // fetch before cancelling.
            if (runChat == false) {
                cancel()
            }
        }

        val googleId = HelperAccount.getGoogleUID(this)
        // An empty UID is treated as signed out. The input can then not take focus by touch, so a
        // tap reaches the click listener and opens login instead of the keyboard.
        if (googleId == "") {
            findViewById<EditText>(R.id.editText).isFocusableInTouchMode = false
            findViewById<EditText>(R.id.editText).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    HelperActivity.showLogin(this@ActivityChat)
                }
            })
        } else {
            findViewById<EditText>(R.id.editText).isFocusableInTouchMode = true
            findViewById<EditText>(R.id.editText).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The send button shows only while the field holds text. A field holding only
                    // spaces still counts as non-empty.
                    if (s.toString() != "") {
                        findViewById<ImageView>(R.id.sendChatButton).visibility = View.VISIBLE
                    } else {
                        findViewById<ImageView>(R.id.sendChatButton).visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }
            })
            findViewById<ImageView>(R.id.sendChatButton).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val url = "https://chat-api.songtext.example/api/chats/"
                    val queue = HelperRecommendation.requestQueue(this@ActivityChat)

                    val params = JSONObject()
                    params.put("user_id", googleId)
                    // The body sends the Google UID as user_id alongside the typed text.
                    params.put("chat", findViewById<EditText>(R.id.editText).text)

                    val postRequest = object : JsonObjectRequest(Request.Method.POST, url, params,
                            object : Response.Listener<JSONObject> {
                                override fun onResponse(response: JSONObject) {
                                    val imm = getSystemService(
                                            Context.INPUT_METHOD_SERVICE
                                    ) as InputMethodManager

                                    // This expects some view to still hold focus when the response
                                    // arrives, because `!!` throws on a null currentFocus.
                                    imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
                                    findViewById<EditText>(R.id.editText).setText("")
                                    // Passing true scrolls the refreshed list to the newest
                                    // message.
                                    getChatlist(true)

                                    Toast.makeText(this@ActivityChat, resources.getString(R.string.chat_sent), Toast.LENGTH_SHORT).show()
                                }
                            },
                            object : Response.ErrorListener {
                                override fun onErrorResponse(e: VolleyError) {
                                    Log.w("myApp", e.toString())
                                    // The failure toast is posted 100 ms later through a Handler
                                    // on the thread running this listener.
                                    Handler().postDelayed(object : Runnable {
                                        override fun run() {
                                            Toast.makeText(this@ActivityChat, resources.getString(R.string.chat_failed), Toast.LENGTH_SHORT).show()
                                        }
                                    }, 100)
                                }
                            }) {

                        override fun getHeaders(): Map<String, String> {
                            val headers = HashMap<String, String>()
                            headers.put("Accept", "application/json")
                            headers.put("Content-Type", "application/json")
                            return headers
                        }
                    }
                    val socketTimeout = 30000
                    // Two retries with the default backoff multiplier of 1 let each attempt's
                    // timeout grow from the last. That gives up to three attempts, timing out at
                    // 30 s, 60 s and 120 s.
                    val policy = DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
                    postRequest.retryPolicy = policy
                    queue.add(postRequest)
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only the flag changes here. The running timer notices it at its next tick, up to a
        // minute later.
        runChat = false
    }

    /**
     * Called both by the timer and after a successful send. Each call queues an independent GET
     * request on the shared queue.
     */
    fun getChatlist(initial: Boolean = false) {
        // The app's shared RequestQueue.
        val url = "https://chat-api.songtext.example/api/chats/"
        val queue = HelperRecommendation.requestQueue(this)

        // Request the chat list as a JSON array.
        val request = JsonArrayRequest(Request.Method.GET, url, null,
                object : Response.Listener<JSONArray> {

                    override fun onResponse(response: JSONArray) {
                        var strResp = response.toString()
                        val gson = Gson()
                        // The array is turned back into a string and decoded by Gson into a list
                        // for the adapter.
                        val chatList = gson.fromJson(strResp, ArrayList<Chat>()::class.java)
                        // A new adapter and layout manager replace the old ones on every
                        // successful poll, so the list is redrawn from scratch.
                        val adapter = ChatCustomAdapter(chatList)
                        val recyclerView = findViewById<RecyclerView>(R.id.chatRecycler)
                        recyclerView.layoutManager = LinearLayoutManager(this@ActivityChat)
                        recyclerView.adapter = adapter
                        if (initial) {
                            // This scrolls to the last index. For 5 messages that is position 4.
                            findViewById<RecyclerView>(R.id.chatRecycler).scrollToPosition(chatList.size - 1)
                        }
                        // The progress bar and the hidden areas only change state on the first
                        // success. Later polls set the same visibility again.
                        var progressBar: ProgressBar = findViewById(R.id.chatProgressBar)
                        progressBar.visibility = View.GONE
                        val chatWrapper = findViewById<LinearLayout>(R.id.chatWrapper)
                        chatWrapper.visibility = View.VISIBLE
                        val sendChatWrapper = findViewById<LinearLayout>(R.id.sendChatWrapper)
                        sendChatWrapper.visibility = View.VISIBLE
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(e: VolleyError) {
                        Log.w("myApp", e.toString())
                        // atasi kondisi jika saat memanggil API jaringan error.
                        Handler().postDelayed(object : Runnable {
                            override fun run() {
                                finish()
                                Toast.makeText(this@ActivityChat, "Internet/sistem offline", Toast.LENGTH_SHORT).show()
                            }
                        }, 100)
                    }
                }
        )
        // This uses the same 30-second timeout and two retries as the send request.
        val socketTimeout = 30000
        val policy = DefaultRetryPolicy(socketTimeout, 2, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        request.retryPolicy = policy
        queue.add(request)
    }
}
