/*
 * Produces a screenshot of the first screen reached at launch rather than asserting anything. It
 * uses native graphics, so drawing yields real pixels.
 */
package com.garlero.riseliving

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.garlero.riseliving.ui.common.hello.HelloActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (no Surefire pattern matches its name): starts the app under Robolectric with the API stand-in,
 * opens the launcher, follows it to the screen it hands on to and writes target/screenshots/launcher.png.
 * Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Launcher {
    @Test
    fun launch() {
        println("API stand-in at " + startServer())
        var activity: Activity = Robolectric.buildActivity(HelloActivity::class.java).setup().get()
        // Only one hand-off is followed: if the launcher started another activity, that one is
        // built with the same intent and drawn instead.
        shadowOf(activity).nextStartedActivity?.let {
            @Suppress("UNCHECKED_CAST")
            activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
        }
        // Idling runs pending main-thread work, such as layout, before drawing.
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        // At the configured 360 by 640 dp and xhdpi, a 2x density, a full-screen decor view gives
        // a 720 by 1280 pixel bitmap.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots/launcher.png").apply { parentFile.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName} -> ${file.absolutePath}")
    }
}
