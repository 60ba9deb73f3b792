/*
 * Runs the broadcast link as a foreground service. The service owns the process-wide Player and
 * XySocket, holds a partial wake lock and mirrors Link state into its ongoing notification. start
 * and stop deliver START or STOP actions to onStartCommand. Any non-STOP command posts the
 * foreground notification, takes the wake lock and calls boot, which creates missing objects,
 * connects and arms a main-looper watchdog that reconnects a connected but idle link. shutdown
 * undoes boot and clears the holders, so the next start builds fresh objects.
 */
package com.quavilin.broadcast

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

/**
 * 前台服务：
 *  - 进程级单例持有 Player / XySocket。
 *  - 通过 [Link] 模块状态驱动通知文本更新。
 */
class LinkService : Service(), Link.Listener {

    companion object {
        const val CH_ID = "quavilin_link"
        const val NOTIF_ID = 1001
        const val ACTION_START = "com.quavilin.broadcast.START"
        const val ACTION_STOP = "com.quavilin.broadcast.STOP"

        // 进程级持有者
        @Volatile var player: Player? = null
            private set
        @Volatile var socket: XySocket? = null
            private set
        /**
         * Set in onCreate and cleared in onDestroy, so isRunning reflects whether a service
         * instance is alive.
         */
        @Volatile var instance: LinkService? = null
            private set

        fun isRunning(): Boolean = instance != null

        fun start(ctx: Context) {
            val intent = Intent(ctx, LinkService::class.java).setAction(ACTION_START)
            // On Android O and later a foreground-service start obliges the service to call
            // startForeground promptly, which onStartCommand does before any other work for
            // non-STOP actions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent) else ctx.startService(intent)
        }

        fun stop(ctx: Context) {
            val intent = Intent(ctx, LinkService::class.java).setAction(ACTION_STOP)
            // Failures to deliver the stop intent are ignored, so stop never throws to the caller.
            try { ctx.startService(intent) } catch (_: Exception) {}
        }
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var lastNotifText: String = ""
    private val ui = Handler(Looper.getMainLooper())

    // 已连接却超过 READ_TIMEOUT_SEC 没收到任何数据：判为僵死，重建连接
    private val watchdog = object : Runnable {
        // Example: 45 000 ms after Link.lastRecvAt, with a timeout below 45 s, the reconnect
        // reason reports 45 seconds; the runnable reschedules itself every STAT_SEC seconds
        // whether or not it fired.
        override fun run() {
            val idleMs = System.currentTimeMillis() - Link.lastRecvAt
            if (Link.connected && idleMs > Defaults.READ_TIMEOUT_SEC * 1000) socket?.forceReconnect("${idleMs / 1000} 秒未收到数据")
            ui.postDelayed(this, Defaults.STAT_SEC * 1000)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        createChannel()
        Link.addListener(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, falls into the else branch and boots again.
        when (intent?.action) {
            ACTION_STOP -> { shutdown(); stopForegroundCompat(); stopSelf(); return START_NOT_STICKY }
            else -> { startForegroundCompat("正在启动…"); acquireWakeLock(); boot() }
        }
        return START_STICKY
    }

    /**
     * player and socket are created only when null, so repeated START commands reuse the running
     * objects and just call connect again.
     */
    private fun boot() {
        try {
            if (player == null) player = Player(applicationContext)
            if (socket == null) socket = XySocket(applicationContext, player!!, Recorder())
            Tts.init(applicationContext)
            updateNotif("正在连接 ${Link.host} …")
            socket?.connect()
            // Removing before posting keeps exactly one watchdog queued however many times boot
            // runs.
            ui.removeCallbacks(watchdog)
            ui.postDelayed(watchdog, Defaults.STAT_SEC * 1000)
        } catch (t: Throwable) {
            Link.lastError = t.message ?: t.javaClass.simpleName
            Link.state("启动失败：${Link.lastError}")
            Link.log("启动异常：${t.javaClass.simpleName}: ${t.message}")
        }
    }

    private fun shutdown() {
        ui.removeCallbacks(watchdog)
        try { socket?.disconnect() } catch (_: Exception) {}
        try { player?.stop() } catch (_: Exception) {}
        Tts.stop()
        // Nulling the holders makes the next boot build new Player and XySocket objects.
        socket = null
        player = null
        releaseWakeLock()
        Link.connected = false
        Link.state("已停止")
    }

    override fun onDestroy() {
        // Unregistering first means no further Link events reach this service while it tears down.
        Link.removeListener(this)
        shutdown()
        Tts.shutdown()
        instance = null
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) { super.onTaskRemoved(rootIntent) }

    override fun onLinkEvent(what: Int, text: String) {
        // 只有事件 0 与 2 更新通知；事件 2 的文本加“通知：”前缀
        if (what == Link.EV_STATE || what == Link.EV_TEXT) {
            val t = if (what == Link.EV_TEXT) "通知：$text" else text
            // Identical consecutive texts are skipped, so the same notification is not reposted.
            if (t != lastNotifText) { lastNotifText = t; updateNotif(t) }
        }
    }

    // ── 通知 ──
    private fun createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CH_ID) == null) {
            val ch = NotificationChannel(CH_ID, "广播连接", NotificationManager.IMPORTANCE_LOW).apply {
                description = "乡音广播的长连接与播放状态"
                setShowBadge(false); enableVibration(false); setSound(null, null)
            }
            nm.createNotificationChannel(ch)
        }
    }

    private fun buildNotification(text: String): Notification {
        // Distinct request codes 0 and 1 keep the open-activity and stop-service PendingIntents
        // separate.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, LinkService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CH_ID) else @Suppress("DEPRECATION") Notification.Builder(this)
        b.setContentTitle("乡音广播 · ${if (Link.role=="speaker") "发送端" else "接收端"}")
         .setContentText(text)
         .setSmallIcon(android.R.drawable.ic_btn_speak_now)
         .setContentIntent(open)
         .setOngoing(true)
         .addAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stop)
        return b.build()
    }

    private fun updateNotif(text: String) {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        try { nm.notify(NOTIF_ID, buildNotification(text)) } catch (_: Exception) {}
    }

    private fun startForegroundCompat(text: String) {
        val n = buildNotification(text)
        // From API 34 startForeground takes an explicit service type; it is chosen from Link.role
        // at each start.
        if (Build.VERSION.SDK_INT >= 34) {
            // 发送端/管理端需要麦克风，其余只做媒体播放
            val type = if (Link.role == "speaker" || Link.role == "admin")
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            startForeground(NOTIF_ID, n, type)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    @SuppressLint("WakelockTimeout")
    private fun acquireWakeLock() {
        // Only one wake lock is held; it is not reference-counted and has no timeout, so it stays
        // until releaseWakeLock.
        if (wakeLock != null) return
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "quavilin:link").apply {
                setReferenceCounted(false); acquire()
            }
        } catch (_: Exception) {}
    }

    private fun releaseWakeLock() {
        try { wakeLock?.release() } catch (_: Exception) {}
        // Cleared even if release threw, so a later acquire creates a fresh lock.
        wakeLock = null
    }
}
