// Helpers of the tests: the stand-in backend and its users, launching the app's activities, waiting for the
// endpoints' replies to reach the main thread, and the page's side of the JavaScript bridge.
package com.dornetec

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.dornetec.utils.SharedPreferencesUtil
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.StubBackend
import stubs.host.createManifestProviders

const val PAT = "pat@acme.example" // password "open sesame", teams Design and Ops, 3 unread
const val MO = "mo@acme.example" // magic link, an avatar, no team
const val SAM = "sam@acme.example" // SSO, one name

val app get() = RuntimeEnvironment.getApplication()

fun backend() = StubBackend.also { it.start() }

/** Stores a token the stand-in gave this user, with onboarding done, as after a sign-in. */
fun signIn(email: String = PAT): String {
    val token = backend().signIn(email)
    SharedPreferencesUtil.setToken(app, token)
    SharedPreferencesUtil.setOnboarding(app, false)
    return token
}

/**
 * On a device the first frame is laid out long before a reply can come back; the stand-in answers at once,
 * so the window is laid out before onResume sends the activity's first request.
 */
fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T {
    backend()
    createManifestProviders(app)
    return Robolectric.buildActivity(type, intent).create().start().postCreate(null).visible().resume().get()
}

fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

/** Runs the main looper until the condition holds, while the stand-in's replies come in. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
    }
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the action, then waits until the stand-in has had `count` more requests on this path and their replies are in. */
fun awaitReplies(path: String, count: Int = 1, action: () -> Unit) {
    val before = backend().requests.count { it.endsWith(path) }
    action()
    waitFor { backend().requests.count { it.endsWith(path) } >= before + count }
    Thread.sleep(300)
    idle()
}

/** The class name of the activity this one started last, if any. */
fun started(activity: Activity): String? = shadowOf(activity).peekNextStartedActivity()?.component?.className

/** Asserts that the activity started last is of this type, opened on this URL. */
fun assertOpened(activity: Activity, type: Class<out Activity>, urlString: String) {
    val next = shadowOf(activity).nextStartedActivity
    org.junit.Assert.assertEquals(type.name, next?.component?.className)
    org.junit.Assert.assertEquals(urlString, next.getStringExtra("urlString"))
}

fun alert(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

fun alertTitle() = alert()?.let { shadowOf(it).title.toString() }

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

val Activity.webView get() = findViewById<WebView>(R.id.webView)

fun WebView.lastUrl(): String? = shadowOf(this).lastLoadedUrl

/** The object a page reaches as `android`, the way the page calls it. */
inline fun <reified T> WebView.bridge(): T = shadowOf(this).getJavascriptInterface("android") as T
