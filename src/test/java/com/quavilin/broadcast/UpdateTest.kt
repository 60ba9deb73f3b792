/*
 * Tests the update check against a StubServer that offers a zero-filled file of a chosen size as
 * the new build, with the current version shown as 1.2 in the messages. Each test types the server
 * address, clicks "检查更新" and reads the latest AlertDialog; a download then goes through the
 * install permission step to the installer intent.
 */
package com.quavilin.broadcast

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.StubServer

/** Job 12: self-update from the server's /api/appinfo and /apk. */
class UpdateTest : AppTest() {
    /**
     * The download is expected here; the installer URI below points at the same path through the
     * file provider.
     */
    private val apk get() = File(activity.cacheDir, "update/quavilin-new.apk")

    /**
     * The served file holds only zero bytes, so its size alone decides whether the app keeps it.
     */
    private fun check(versionName: String, versionCode: Int, size: Int): AlertDialog {
        val file = File.createTempFile("app", ".apk").apply { writeBytes(ByteArray(size)); deleteOnExit() }
        type("服务器地址", startStub(StubServer(TOKEN, file, versionName, versionCode)).address)
        return checkDialog()
    }

    private fun checkDialog(): AlertDialog {
        click("检查更新")
        waitFor("dialog") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionIsDownloadedAndInstalled() {
        val dialog = check("1.3", 4, 150 * 1024)
        assertTrue(shadowOf(dialog).message.startsWith("发现新版本 1.3（当前 1.2）"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Without install permission, the first confirm opens a permission dialog instead of
        // downloading.
        waitFor("permission dialog") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "需要允许安装应用" }

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // Once permission is granted, clicking the same update dialog's button again must reach
        // the installer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var install: Intent? = null
        // Started activities are polled until one with ACTION_VIEW appears.
        waitFor("installer") { install = shadowOf(activity).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        assertEquals("content://com.quavilin.broadcast.fileprovider/update/quavilin-new.apk", install!!.data.toString())
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // All 150 × 1024 = 153600 bytes must arrive.
        assertEquals(150 * 1024L, apk.length())
    }

    @Test
    fun sameVersionIsLatest() {
        assertEquals("已是最新版本 1.2", shadowOf(check("1.2", 3, 150 * 1024)).message)
    }

    @Test
    fun tooSmallFileIsDiscarded() {
        // The server serves a 1000-byte file here; the app must report it and delete it.
        check("1.3", 4, 1000).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("discarded") { screenText().contains("下载的内容不像安装包（1000 字节），已丢弃") }
        assertFalse(apk.exists())
    }

    @Test
    fun noServerAddress() {
        // No address was typed, so the check must stop before any request.
        assertEquals("还没设置服务端地址，无法检查更新", shadowOf(checkDialog()).message)
    }
}
