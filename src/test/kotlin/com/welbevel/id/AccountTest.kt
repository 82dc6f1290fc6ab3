/*
 * Robolectric tests for sign-in, logout from settings, the shared chat and the privacy-policy
 * screen. Each test starts with freshStart, drives an activity through real clicks, and checks
 * three things: toasts, started Intents, and the "lyricPref" preferences. Network answers come
 * asynchronously, so assertions on them go through waitUntil polling rather than being checked at
 * once.
 */
package com.welbevel.id

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Chat, sign-in, settings, privacy policy. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Before
    fun setUp() = freshStart()

    /**
     * Opens the login screen, taps sign-in, then returns the given Intent as the result of the
     * account picker it started. The activity is returned for further checks.
     */
    private fun signInResult(data: Intent): ActivityLogin {
        val activity = Robolectric.buildActivity(ActivityLogin::class.java).setup().get()
        // The login screen shows this prompt as soon as it starts.
        assertEquals("Sign in with your Google account", ShadowToast.getTextOfLatestToast())
        activity.findViewById<View>(R.id.actLogin).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Delivering the result through the shadow calls the activity's onActivityResult with the
        // picker's own Intent and request.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
        return activity
    }

    @Test
    fun signInLogsInOpensMainAsRootAndFetchesCollections() {
        signInResult(googleAccountResult("tok-1"))
        assertEquals("Login success", ShadowToast.getTextOfLatestToast())
        assertEquals("tok-1", FirebaseAuth.getInstance().currentUser!!.uid)
        // Polled because the collection fetch after sign-in is asynchronous. "[]" means the fetch
        // succeeded with no collections.
        waitUntil("collections fetched") { prefs.getString("lovedData", "") == "[]" }
        // The newest login log entry comes first and carries the signed-in uid.
        assertEquals("tok-1", Backend.get("https://lyrics-api.example/api/lyrics/login_logs").getJSONObject(0).getString("user_id"))
        val main = nextActivity()!!
        assertEquals(ActivityMain::class.java.name, main.component!!.className)
        assertTrue(main.getBooleanExtra("forceLoggedIn", false))
        // Masks the flags so other flags on the Intent do not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun cancelledSignInShowsTheLoginAgain() {
        // A picker result that carries a failure Status instead of an account.
        val activity = signInResult(Intent().putExtra("googleSignInStatus", Status(12501)))
        assertEquals("Login Cancelled", ShadowToast.getTextOfLatestToast())
        // The sign-in button stays visible, so the user can try again.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.actLogin).visibility)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun settingsLogoutSignsOutClearsLovedAndStopsThePlayer() {
        // With nobody signed in, settings hide logout and offer login instead.
        val signedOut = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        assertEquals(View.GONE, signedOut.findViewById<View>(R.id.buttonLogout).visibility)
        signedOut.findViewById<View>(R.id.buttonLogin).performClick()
        assertEquals(ActivityLogin::class.java.name, nextActivity()!!.component!!.className)

        signIn()
        // Seeds the cache so that the logout clearing it can be seen.
        prefs.edit().putString("lovedData", "[]").commit()
        val settings = Robolectric.buildActivity(ActivitySetting::class.java).setup().get()
        assertEquals(View.GONE, settings.findViewById<View>(R.id.buttonLogin).visibility)
        settings.findViewById<View>(R.id.buttonLogout).performClick()
        assertNull(FirebaseAuth.getInstance().currentUser)
        // The default "x" would come back if the key were removed. Getting "" shows that logout
        // stores an empty string.
        assertEquals("", prefs.getString("lovedData", "x"))
        assertEquals(1, prefs.getInt("videoPlayCount", 0))
        assertTrue(settings.isFinishing)
    }

    private fun chat(): ActivityChat {
        val activity = Robolectric.buildActivity(ActivityChat::class.java).setup().get()
        waitUntil("chats") { activity.findViewById<View>(R.id.chatWrapper).visibility == View.VISIBLE }
        return activity
    }

    @Test
    fun chatListsChatsAndSignedOutInputOpensLogin() {
        val activity = chat()
        // The first row comes from the chats the backend already holds.
        val row = activity.findViewById<RecyclerView>(R.id.chatRecycler).row(0)
        assertEquals("Halo semua!", row.findViewById<TextView>(R.id.chatMessage).text.toString())
        assertEquals("01/06/24 09:00", row.findViewById<TextView>(R.id.chatTime).text.toString())
        // Tapping the input while signed out opens the login screen instead of letting the user
        // type.
        activity.findViewById<View>(R.id.editText).performClick()
        assertEquals(ActivityLogin::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun signedInChatIsSentAndListed() {
        signIn()
        val activity = chat()
        val input = activity.findViewById<EditText>(R.id.editText)
        input.setText("Halo dari tes")
        // the user is typing: Robolectric keeps the activity's focus apart from the view's
        shadowOf(activity).setCurrentFocus(input)
        // The send button appears only while the input has focus.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sendChatButton).visibility)
        activity.findViewById<View>(R.id.sendChatButton).performClick()
        waitUntil("chat sent") { ShadowToast.getTextOfLatestToast() == "Chat sent" }
        val recycler = activity.findViewById<RecyclerView>(R.id.chatRecycler)
        // One earlier chat plus the one just sent. The list is polled because it reloads after the
        // send.
        waitUntil("chat listed") { recycler.adapter!!.itemCount == 2 }
        assertEquals("Halo dari tes", recycler.row(1).findViewById<TextView>(R.id.chatMessage).text.toString())
        assertEquals("Music Lover", recycler.row(1).findViewById<TextView>(R.id.chatName).text.toString())
        // A successful send clears the input.
        assertEquals("", input.text.toString())
    }

    @Test
    fun offlineChatClosesWithToast() {
        // With the backend down, the chat fetch fails. The screen shows the offline toast and
        // closes itself.
        Backend.down()
        val activity = Robolectric.buildActivity(ActivityChat::class.java).setup().get()
        waitUntil("offline toast") { ShadowToast.getTextOfLatestToast() == "Internet/sistem offline" }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyShowsAndGoesBack() {
        val activity = Robolectric.buildActivity(ActivityPrivacyPolicy::class.java).setup().get()
        activity.findViewById<View>(R.id.toolbarBack).performClick()
        assertTrue(activity.isFinishing)
    }
}
