package com.quavilin.broadcast

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire leaves it out of `mvn test`): runs the app in Robolectric as a phone would,
 * prints every Link state and log line, writes target/screen.png and ends after -Dseconds (default 30).
 *   mvn -B test -Dtest=AppLauncher -Dseconds=60
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        Link.addListener(object : Link.Listener {
            override fun onLinkEvent(what: Int, text: String) = println(if (what == Link.EV_LOG) "log: $text" else "state: $text")
        })
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val end = System.currentTimeMillis() + (System.getProperty("seconds") ?: "30").toLong() * 1000
        while (System.currentTimeMillis() < end) { Host.step(); Thread.sleep(50) }
        val root = activity.window.decorView
        val png = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(png))
        File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: target/screen.png")
        Host.reset()
    }
}
