// The start: does the host's part, as Android does when a person opens the app, and no more. It brings the
// stand-in backend up, creates the manifest's content providers, launches the launcher activity that the
// manifest names (Robolectric creates the app's own application class, with its manifest and resources),
// follows the activities the app starts, and writes what the screen shows to target/screen.png. With
// -Dstart.user=EMAIL that user of the stand-in is signed in and past onboarding; else this is a first run.
package com.dornetec

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import com.dornetec.utils.SharedPreferencesUtil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StubBackend
import stubs.host.createManifestProviders

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        StubBackend.start()
        val app = RuntimeEnvironment.getApplication()
        createManifestProviders(app)
        System.getProperty("start.user")?.let { email ->
            SharedPreferencesUtil.setToken(app, StubBackend.signIn(email))
            SharedPreferencesUtil.setOnboarding(app, false)
        }
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity
        do {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            intent = shadowOf(activity).nextStartedActivity ?: break
        } while (activity.isFinishing)
        val screen = activity.window.decorView
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY))
        screen.layout(0, 0, 720, 1280)
        val bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen of ${activity.javaClass.simpleName} is in target/screen.png")
    }

    // Lets the app's requests come back from the stand-in and run on the main thread.
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
