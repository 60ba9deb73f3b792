/*
 * Checks a server for a newer build of this app and, on request, downloads and installs it.
 * check() asks the server's /api/appinfo on a background thread, compares the reply with the
 * installed version, and hands a message, a flag and an Info to the Callback. downloadAndInstall()
 * takes that Info and streams the package to a fixed cache file on another thread. Then, on the
 * main thread, install() either sends the user to the install-permission settings or opens the
 * system installer. Both network paths build on the base from Link.host and use the shared
 * Http.client.
 */
package com.quavilin.broadcast

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import okhttp3.Request
import org.json.JSONObject

object Update {

    /**
     * url may be absolute or a path relative to the server base; downloadAndInstall resolves it.
     */
    data class Info(val versionName: String, val versionCode: Int, val size: Long, val url: String)

    interface Callback { fun onResult(msg: String, hasUpdate: Boolean, info: Info?) }

    /**
     * Moves callbacks and install work to the main thread, because the network work runs on plain
     * threads.
     */
    private val ui = Handler(Looper.getMainLooper())

    fun currentVersionName(ctx: Context): String = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?"
    } catch (t: Throwable) { "?" }

    fun currentVersionCode(ctx: Context): Long = try {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // API 28 and later give the full long code, and older levels only the int. On any failure
        // this returns 0, so any server code above 0 then counts as newer.
        if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else pi.versionCode.toLong()
    } catch (t: Throwable) { 0L }

    fun check(ctx: Context, cb: Callback) {
        val base = Link.normalizeBase(Link.host)
        // This early exit calls the callback on the caller's own thread, not through ui.
        if (base == null) {
            Link.log("检查更新失败：服务端地址无效（当前是「${Link.host}」）")
            cb.onResult("还没设置服务端地址，无法检查更新", false, null); return
        }
        val url = "$base/api/appinfo"
        Link.log("检查更新：请求 $url")
        Thread {
            try {
                val req = Request.Builder().url(url).build()
                val resp = Http.client.newCall(req).execute()
                val text = resp.body?.string() ?: ""
                Link.log("检查更新：服务器返回 HTTP ${resp.code}，${text.length} 字节")
                if (!resp.isSuccessful) {
                    // 404 = 线上还是老版 server.js（没这个接口），别笼统报错
                    val msg = if (resp.code == 404)
                        "服务器上没有版本接口（/api/appinfo）\n\n" +
                        "这说明服务器还在用旧版 server.js。\n" +
                        "请把最新版 server.js 上传到服务器并重启服务，然后再试。\n（下载地址 /apk 是好的，只是查不到版本号）"
                    else "服务器返回 ${resp.code}，检查更新失败"
                    // From here on, every outcome reaches the callback through ui, so it runs on
                    // the main thread.
                    ui.post { cb.onResult(msg, false, null) }; return@Thread
                }
                // A body that is not JSON throws here and ends in the catch below as a failed
                // check.
                val j = JSONObject(text)
                if (!j.optBoolean("ok")) {
                    ui.post { cb.onResult("服务器上还没有安装包（${j.optString("msg", j.optString("err"))}）", false, null) }
                    return@Thread
                }
                // Missing fields become an empty name, code 0, size 0 and the relative path /apk.
                val info = Info(
                    j.optString("versionName", ""),
                    j.optInt("versionCode", 0),
                    j.optLong("size", 0),
                    j.optString("url", "/apk")
                )
                val localCode = currentVersionCode(ctx)
                val localName = currentVersionName(ctx)
                // Server 6 against local 5 is an update. Server 5 "1.2" against local 5 "1.1" is
                // also an update. Server 5 with an empty name against local 5 is not, and neither
                // is server 4 against local 5, whatever the names.
                val hasUpdate = info.versionCode > localCode || (info.versionCode >= localCode && info.versionName.isNotEmpty() && info.versionName != localName)
                val msg = if (hasUpdate) {
                    // Bytes become megabytes with one decimal, so 3,670,016 bytes shows as 3.5.
                    val mb = String.format("%.1f", info.size / 1024.0 / 1024.0)
                    "发现新版本 ${info.versionName}（当前 $localName），大小 ${mb}MB"
                } else "已是最新版本 $localName"
                Link.log("检查更新：服务器 ${info.versionName}(${info.versionCode}) / 本机 ${localName}(${localCode}) → ${if (hasUpdate) "有更新" else "已最新"}")
                ui.post { cb.onResult(msg, hasUpdate, info) }
            } catch (t: Throwable) {
                Link.log("检查更新异常：${t.javaClass.simpleName}: ${t.message}")
                ui.post { cb.onResult("检查更新失败：${t.message ?: t::class.java.simpleName}", false, null) }
            }
        }.start()
    }

    /** 下载安装包并调起安装界面。 */
    fun downloadAndInstall(act: Activity, info: Info) {
        val base = Link.normalizeBase(Link.host) ?: run { Link.log("地址无效，无法下载"); return }
        // Any url that starts with http is used as is. Otherwise it is appended to the base, so
        // the default /apk becomes base plus /apk.
        val dlUrl = if (info.url.startsWith("http")) info.url else "$base${info.url}"
        val dir = File(act.cacheDir, "update").apply { mkdirs() }
        // The file name is fixed, so each download replaces the previous one.
        val out = File(dir, "quavilin-new.apk")
        if (out.exists()) out.delete()

        Thread {
            try {
                ui.post { Link.log("开始下载新版本…") }
                val req = Request.Builder().url(dlUrl).build()
                val resp = Http.client.newCall(req).execute()
                if (!resp.isSuccessful) {
                    resp.close()
                    ui.post { Link.log("下载失败：HTTP ${resp.code}") }; return@Thread
                }
                // With no Content-Length this is -1, and no progress is logged.
                val total = resp.body?.contentLength() ?: -1L
                resp.body?.byteStream()?.use { ins ->
                    FileOutputStream(out).use { fos ->
                        val buf = ByteArray(65536); var read: Int; var done = 0L; var lastPct = -1
                        while (ins.read(buf).also { read = it } > 0) {
                            fos.write(buf, 0, read); done += read
                            if (total > 0) {
                                val pct = (done * 100 / total).toInt()
                                // lastPct starts at -1, and -1 / 10 is 0 in integer division, so
                                // 0–9% logs nothing. The first line appears at 10%, and after that
                                // one line per new tens step.
                                if (pct / 10 != lastPct / 10) { lastPct = pct; ui.post { Link.log("下载中 $pct%") } }
                            }
                        }
                    }
                }
                // 太小的文件不像安装包，直接丢弃
                val length = out.length()
                // The threshold is 102,400 bytes.
                if (length < 100 * 1024) {
                    ui.post { Link.log("下载的内容不像安装包（${length} 字节），已丢弃") }
                    out.delete(); return@Thread
                }
                // install() may show a dialog and start an activity, so it runs on the main
                // thread.
                ui.post {
                    val mb = String.format("%.1f", length / 1024.0 / 1024.0)
                    Link.log("下载完成（${mb}MB），准备安装")
                    install(act, out)
                }
            } catch (t: Throwable) {
                ui.post { Link.log("下载失败：${t.message ?: t::class.java.simpleName}") }
            }
        }.start()
    }

    private fun install(act: Activity, apk: File) {
        // Android 8+ 没装权限就先引导去打开「允许安装未知来源」，否则调不起安装界面
        if (Build.VERSION.SDK_INT >= 26 && !act.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(act)
                .setTitle("需要允许安装应用")
                .setMessage("系统需要你允许「乡音广播」安装应用，才能完成升级。\n点「去设置」后打开开关，再回来点一次「立即更新」。")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        // This opens the unknown-sources screen for this package only. Nothing
                        // retries the install afterwards; the user has to start the update again.
                        act.startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${act.packageName}")))
                    } catch (t: Throwable) {
                        Link.log("打不开安装权限设置页，请手动到「设置 → 应用 → 特殊权限」里允许本应用安装应用")
                    }
                }
                .show()
            // The downloaded file is left in the cache and is not installed.
            return
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider, and that provider must share the cache update folder. Otherwise this
            // throws and the catch logs it.
            val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", apk)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // This lets the installer read the content URI that points into the app's private
                // cache.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            act.startActivity(intent)
            Link.log("已调起系统安装界面，请按提示完成安装")
        } catch (t: Throwable) {
            Link.log("调起安装失败：${t.message ?: t::class.java.simpleName}")
        }
    }
}
