/*
 * Signs the user in with a Google account, then with Firebase, and moves on once
 * HelperAccount.getGoogleUID returns a non-empty value. Tapping the login layout hides it, shows a
 * spinner and launches Google's sign-in intent under RC_SIGN_IN. onActivityResult reads the chosen
 * account, starts the Firebase credential sign-in through firebaseAuthWithGoogle, and starts a
 * background thread that polls for the UID before continuing. A failed or cancelled Google sign-in
 * restores the button, while a failed Firebase sign-in closes the activity.
 */
package com.welbevel.id

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class ActivityLogin: AppCompatActivity() {

    /**
     * Request code matched in onActivityResult to tell the sign-in result apart from any other
     * activity result.
     */
    val RC_SIGN_IN = 1

    lateinit var mGoogleSignInClient: GoogleSignInClient
    lateinit var firebasAuth: FirebaseAuth

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        setContentView(R.layout.login)


        Toast.makeText(this, R.string.login_initiated, Toast.LENGTH_LONG).show()

        firebasAuth = FirebaseAuth.getInstance()

        // Requests an ID token and the email; the ID token is what firebaseAuthWithGoogle turns
        // into a Firebase credential.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)


        // The intent is built once here and reused on every tap.
        val signInIntent = mGoogleSignInClient.signInIntent
        findViewById<LinearLayout>(R.id.actLogin).setOnClickListener {
            // Hiding the button while the spinner shows prevents a second tap from launching
            // sign-in again; the catch block below reverses this.
            findViewById<LinearLayout>(R.id.actLogin).visibility = View.GONE
            findViewById<ProgressBar>(R.id.progress).visibility = View.VISIBLE

            startActivityForResult(signInIntent, RC_SIGN_IN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            val task: Task<GoogleSignInAccount> = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account: GoogleSignInAccount? =
                    task.getResult(ApiException::class.java)
                Toast.makeText(this, R.string.login_success, Toast.LENGTH_LONG).show()
                // This only starts the Firebase sign-in; its outcome arrives later in the
                // completion listener, not here.
                firebaseAuthWithGoogle(account!!)

                // wait until the account UID is available, then continue to the main screen
                Thread(Runnable {
                    // Polls every 5 s off the main thread until the UID is no longer the empty
                    // string; the three calls below run on this background thread. Example: if the
                    // UID appears 7 s after the first check, the loop sleeps twice and continues
                    // after about 10 s.
                    while (HelperAccount.getGoogleUID(this@ActivityLogin) == "") {
                        Thread.sleep(5000)
                    }

                    HelperAccount.loginLog(this@ActivityLogin)
                    HelperActivity.showMainAsRoot(this@ActivityLogin, true)
                    HelperCollection.getCollections(this@ActivityLogin)
                }).start()
            } catch (e: ApiException) {
                findViewById<LinearLayout>(R.id.actLogin).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                // Status 12501 gets the "Login Cancelled" toast; any other status code is shown
                // appended to "Login Failed".
                if (e.statusCode != 12501) {
                    Toast.makeText(this, "Login Failed"+e.statusCode, Toast.LENGTH_LONG).show()
                }
                else {
                    Toast.makeText(this, "Login Cancelled", Toast.LENGTH_LONG).show()
                }
            }

        }
    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d("Login", "firebaseAuthWithGoogle:" + acct.id!!)
        // Only the ID token is passed; the access token argument is null.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)

        // Binding the listener to this activity means it is removed if the activity stops before
        // the task completes.
        firebasAuth.signInWithCredential(credential)
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d("Login", "signInWithCredential:success")
                } else {
                    Log.w("Login", "signInWithCredential:failure", task.exception)
                    Toast.makeText(this, "Auth Failed", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
    }

}
