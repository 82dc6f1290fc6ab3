/*
 * Settings screen that shows a login or a logout button depending on whether FirebaseAuth has a
 * current user. Login opens ActivityLogin and closes this screen. Logout signs out of both
 * Firebase and the Google sign-in client, empties the cached "lovedData" string, stops playback,
 * and closes the screen.
 */
package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

class ActivitySetting : AppCompatActivity() {

    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var sharedPref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedPref = this.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        setContentView(R.layout.setting)

        findViewById<ImageView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        // Setup Firebase auth -- begin
        val mAuth = FirebaseAuth.getInstance()
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        // The client is kept in a field so the logout handler can sign out of the Google account
        // as well as Firebase.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Setup Firebase auth -- end

        if (mAuth.currentUser == null)
            findViewById<Button>(R.id.buttonLogout).visibility = View.GONE
        else
            findViewById<Button>(R.id.buttonLogin).visibility = View.GONE

        findViewById<Button>(R.id.buttonLogout).setOnClickListener {
            mAuth.signOut()
            mGoogleSignInClient.signOut()
            // commit() writes synchronously, so the emptied value is stored before finish();
            // ActivityLoved then fetches fresh data on its next resume.
            sharedPref.edit().putString("lovedData", "").commit()
            HelperPlaylist.stop(this)

            Toast.makeText(this, "Logged Out", Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            val intent = Intent(this, ActivityLogin::class.java)
            startActivity(intent)
            // Finishing here means leaving ActivityLogin does not come back to this screen.
            finish()
        }
    }
}
