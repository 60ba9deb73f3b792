package com.quavilin.broadcast

import android.util.Log

import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 全局实时状态与事件总线。
 * UI 通过 addListener 订阅事件并刷新对应控件。
 */
object Link {
    // 事件种类
    const val EV_STATE = 0
    const val EV_LOG = 1
    const val EV_TEXT = 2

    // 连接目标：主地址 host，备用地址 host2
    @Volatile var host = ""
    @Volatile var host2 = ""
    @Volatile var usingBackup = false
    @Volatile var primaryFails = 0
    @Volatile var backupsSinceProbe = 0
    @Volatile var connecting = false
    /**
     * The backup is used only when it is selected and non-empty; otherwise the primary host is
     * used.
     */
    val activeHost: String
        get() = if (usingBackup && host2.isNotEmpty()) host2 else host
    val activeLabel: String
        get() = if (usingBackup && host2.isNotEmpty()) "局域网备用" else "主服务器"

    @Volatile var code = ""
    @Volatile var role = "receiver"
    @Volatile var name = ""
    @Volatile var token = ""
    @Volatile var profile = "hi"
    @Volatile var pendingTalk = false
    @Volatile var connected = false
    @Volatile var statusText = "未连接"
    @Volatile var lastError = ""
    @Volatile var myTurn = false
    @Volatile var hasFloor = false
    @Volatile var speakingName: String? = null
    @Volatile var reconnects = 0
    @Volatile var rttMs = 0
    @Volatile var myCid = ""
    @Volatile var serverVersion = ""
    @Volatile var audioRate = 16000
    @Volatile var audioBits = 16
    @Volatile var audioFrameMs = 40
    @Volatile var connectStartedAt = 0L
    @Volatile var connectedAt = 0L
    @Volatile var lastRecvAt = 0L
    @Volatile var peerRecv = 0
    /**
     * The event is sent to listeners first, and any Throwable from the Android logger is ignored.
     */
    fun log(s: String) {
        fire(EV_LOG, s)
        try { Log.i("Quavilin", s) } catch (_: Throwable) {}
    }

    interface Listener { fun onLinkEvent(what: Int, text: String) {} }
    private val listeners = CopyOnWriteArrayList<Listener>()
    /**
     * Adding an existing listener does nothing, so repeated registration cannot cause duplicate
     * events.
     */
    fun addListener(l: Listener) { if (l !in listeners) listeners.add(l) }
    fun removeListener(l: Listener) { listeners.remove(l) }

    /**
     * An exception from one listener is swallowed, so the remaining listeners still receive the
     * event.
     */
    fun fire(what: Int, text: String) {
        listeners.forEach { try { it.onLinkEvent(what, text) } catch (_: Exception) {} }
    }

    /**
     * Without a backup, failures only count against the primary. With one, each failure toggles
     * the target: leaving the primary increments primaryFails, and leaving the backup increments
     * backupsSinceProbe.
     */
    fun nextTargetAfterFailure() {
        if (host2.isEmpty()) { primaryFails++; return }
        if (!usingBackup) { primaryFails++; usingBackup = true
            log("主服务器连不上，改试局域网备用地址：$host2")
        } else { backupsSinceProbe++; usingBackup = false
            log("局域网备用也连不上，改试主服务器：$host")
        }
    }
    fun onConnected() { primaryFails = 0; backupsSinceProbe = 0 }
    fun state(s: String) { statusText = s; fire(EV_STATE, s) }

    /** 规范化用户输入的服务器地址；未写端口时默认 8899。无效输入返回 null。 */
    fun normalizeBase(input: String): String? {
        var s = input.trim(); if (s.isEmpty()) return null
        // The full-width colon is replaced so that host and port still split correctly.
        s = s.replace('：', ':')
        if (s.startsWith("https://") || s.startsWith("http://")) {
        } else if (s.startsWith("wss://")) { s = "https://" + s.removePrefix("wss://")
        } else if (s.startsWith("ws://")) { s = "http://" + s.removePrefix("ws://")
        } else { s = "http://$s" }
        val u = s.toHttpUrlOrNull() ?: return null
        val host = u.host; if (host.isEmpty()) return null
        val p = u.port
        if (p == 80 && !s.contains(":80") && !s.startsWith("https")) return "${u.scheme}://$host:${Defaults.PORT}"
        return "${u.scheme}://$host:$p"
    }
}
