/*
 * Drives the first connection steps through the screen. It checks the start screen and permission
 * request, a bad address that still runs the foreground service and wake lock until 停止, and a
 * receiver stopped from its notification's action. It also checks a refused token that is not
 * retried, and fallback to the backup address when the primary refuses connections.
 */
package com.quavilin.broadcast

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.net.InetSocketAddress
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.StubServer

/** Jobs 1 to 3: start, connect, stop. */
class ConnectTest : AppTest() {

    @Test
    fun startShowsVersionInLightMode() {
        // The app is expected to force day mode.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertTrue(screenText().contains("乡音广播 版本 1.2"))
        assertTrue(screenText().contains("状态：未连接"))
        // Both permissions are expected, which also shows the test SDK is API 33 or later.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun badAddressRunsServiceShowsErrorAndStops() {
        type("服务器地址", "http://")
        click("发送端")
        click("启动")
        // The service exists because click stepped Host, which ran the start the button asked for.
        val service = LinkService.instance!!
        assertEquals("乡音广播 · 发送端", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(screenText().contains("状态：地址错误"))

        click("停止")
        assertFalse(LinkService.isRunning())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(screenText().contains("状态：已停止"))
    }

    @Test
    fun receiverConnectsAndNotificationStopsIt() {
        connect("接收端")
        waitFor("status") { screenText().contains("状态：已连接（主服务器）") }
        assertEquals(StubServer.VERSION, Link.serverVersion)
        assertEquals(16000, Link.audioRate)
        assertEquals(16, Link.audioBits)

        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The 停止 action of the single notification; its intent is sent and Host is stepped so the
        // stop is carried out.
        val stop = shadowOf(nm).allNotifications.single().actions.single { it.title == "停止" }
        stop.actionIntent.send()
        Host.step()
        assertFalse(LinkService.isRunning())
        assertFalse(Link.connected)
    }

    @Test
    fun refusalIsShownAndNotRetried() {
        // No token is typed, so the stub refuses with NO_TOKEN.
        connect("发送端", welcome = false)
        waitFor("refusal") { screenText().contains("NO_TOKEN") && !Link.connected }
        // Waits 2.5 s and steps, so any retry timer would fire and show up in the reconnect count.
        Thread.sleep(2500)
        Host.step()
        assertEquals(0, Link.reconnects)
        assertTrue(screenText().contains("状态：已停止（NO_TOKEN"))
    }

    @Test
    fun lostPrimaryFallsBackToBackup() {
        // bound but not listening: connections are refused, and no other socket can take the port meanwhile
        Socket().use { closed ->
            closed.bind(InetSocketAddress("127.0.0.1", 0))
            type("备用地址（局域网，可不填）", stub.address)
            // The first attempt hits the refusing port; the one reconnect lands on the backup.
            connect("接收端", host = "127.0.0.1:${closed.localPort}")
        }
        assertTrue(Link.usingBackup)
        assertEquals(1, Link.reconnects)
        waitFor("status") { screenText().contains("已连接（局域网备用）") }
    }
}
