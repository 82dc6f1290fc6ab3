package com.welbevel.id

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.json.JSONArray
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import java.io.File
import java.io.IOException
import java.net.Socket
import java.net.URL
import java.time.Duration

/**
 * Starts and stops the backend stand-in (stubs/backend.py) that the app's hosts resolve to. Its
 * pid is kept in a system property, which every Robolectric sandbox of this JVM shares.
 */
object Backend {
    /** A fresh stand-in, with the seeded data only. */
    fun restart() {
        down()
        val process = ProcessBuilder("python3", "stubs/backend.py")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(File("target/backend.log"))).start()
        System.setProperty("backend.pid", process.pid().toString())
        if (System.getProperty("backend.hook") == null) {
            System.setProperty("backend.hook", "set")
            Runtime.getRuntime().addShutdownHook(Thread { running()?.destroy() })
        }
        await { reachable() }
    }

    fun down() {
        running()?.let { it.destroy(); it.onExit().get() }
        System.clearProperty("backend.pid")
        await { !reachable() }
    }

    private fun running() = System.getProperty("backend.pid")?.let { ProcessHandle.of(it.toLong()).orElse(null) }

    /** What the stand-in serves at this URL, reached the way the app reaches its hosts. */
    fun get(url: String): JSONArray = JSONArray(URL(url).readText())

    private fun reachable() = try { Socket("localhost", 443).close(); true } catch (e: IOException) { false }

    private fun await(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) fail("backend stand-in did not change state")
            Thread.sleep(50)
        }
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = context.getSharedPreferences("lyricPref", Context.MODE_PRIVATE)

/** A fresh stand-in, nobody signed in, overlay permission as given. */
fun freshStart(overlay: Boolean = true) {
    Backend.restart()
    FirebaseAuth.getInstance().signOut()
    ShadowSettings.setCanDrawOverlays(overlay)
}

fun signIn(uid: String = "u1") {
    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(uid, null))
}

/** The Intent that Google's account picker hands back for this account. */
fun googleAccountResult(token: String): Intent {
    val account = GoogleSignInAccount.zaa("""{"id":"g-$token","tokenId":"$token","email":"a@b.c","expirationTime":9999999999,"obfuscatedIdentifier":"x","grantedScopes":[]}""")
    return Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
}

/** Runs the main looper (Volley delivers on it), its clock moving on, until the check holds. */
fun waitUntil(what: String, check: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        if (check()) return
        if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun song(id: String, title: String = "Title $id", artist: String = "Artist", embed: String = "yt-$id") =
    Song(id, title, "slug-$id", artist, embed, 0, 0)

fun playlistIds() = HelperPlaylist.getPlaylistObject(context).map { it.song_id }

fun nextActivity(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

fun nextService(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService

/** Lays the recycler out so that its rows exist, then gives the row at [position]. */
fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    layout(0, 0, 1080, 100000)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

fun threads(): Set<Thread> = Thread.getAllStackTraces().keys

/** Paused and resumed three times, the screen keeps one "default" poller thread, and none once paused. */
fun assertOnePollerWhileResumed(screen: Class<out android.app.Activity>) {
    val before = threads()
    val newTimers = { threads().count { it.name == "default" && it !in before } }
    val controller = Robolectric.buildActivity(screen).setup()
    repeat(3) { controller.pause().resume() }
    waitUntil("one poller") { newTimers() == 1 }
    controller.pause()
    waitUntil("no poller") { newTimers() == 0 }
}
