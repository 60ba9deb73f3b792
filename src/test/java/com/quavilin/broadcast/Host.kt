package com.quavilin.broadcast

import android.os.Looper
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The phone's part that Robolectric leaves out, for the start (AppLauncher) and the tests: it runs the main
 * looper in step with real time and runs LinkService for each start or stop that the app asks for
 * (Robolectric only records startService / startForegroundService).
 */
object Host {
    private var service: ServiceController<LinkService>? = null
    private var clock = 0L

    fun step() {
        val now = System.nanoTime() / 1_000_000
        if (clock == 0L) clock = now
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
        clock = now
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val c = service?.withIntent(intent) ?: Robolectric.buildService(LinkService::class.java, intent).create()
            service = c
            c.startCommand(0, 0)
            if (shadowOf(c.get()).isStoppedBySelf) { c.destroy(); service = null }
        }
    }

    fun reset() {
        service?.destroy()
        service = null
        clock = 0L
    }
}
