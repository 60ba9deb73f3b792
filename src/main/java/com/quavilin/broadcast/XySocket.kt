/*
 * Keeps one OkHttp WebSocket open to a broadcast server and tracks its connection, floor and audio
 * state in the shared Link object. connect builds the URL from Link settings, OkHttp reports the
 * outcome through onOpen, onFailure or onClosed, and the failure paths call scheduleReconnect,
 * which posts connect again on the main looper unless closing is set. Incoming JSON messages
 * update Link, Player and Tts. For listener roles, binary frames have their sequence numbers
 * checked and are fed to the player. While this client holds the floor, microphone frames from
 * Recorder are sent as binary, and pinger sends a ping and receive stats every PING_SEC.
 */
package com.quavilin.broadcast

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * connect returns early while a connect attempt is younger than this. For example, at 4 s elapsed
 * it returns; at 12 s it cancels the old socket and starts over.
 */
private const val CONNECT_STUCK_MS = 10_000L

/**
 * Copies len bytes starting at from into a new array of exactly len bytes. For a 6-byte frame, (4,
 * 2) yields bytes 4 and 5.
 */
private fun ByteString.asByteArrayRange(from: Int, len: Int): ByteArray {
    val a = ByteArray(len)
    substring(from, from + len).copyInto(0, a, 0, len)
    return a
}

/**
 * WebSocket 客户端。
 *   - 接收：{"t":"audio"} 的 JSON + 二进制 XY 帧（发给 Player）
 *   - 发送：talk_start/talk_end + 二进制 PCM（推自麦克风，仅 talk 期间）
 *   - 文本：text（TTS 朗读），set_vol（控音量）
 */
class XySocket(private val context: Context, private val player: Player, private val recorder: Recorder) : WebSocketListener() {

    private var ws: WebSocket? = null
    /**
     * Set only by forceReconnect and read in onFailure, which OkHttp calls on its own threads.
     */
    @Volatile private var dropped: WebSocket? = null
    /**
     * The pinger and the delayed reconnects run on the main thread through this handler.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Set by disconnect and by fatal server error codes, and cleared only at the start of connect.
     * While it is true, scheduleReconnect does nothing and the close callbacks report a stopped
     * state.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Reconnect counter since the last successful open; onOpen resets it, and it is used only in
     * status text.
     */
    private var attempt = 0

    @Volatile var rxFrames: Long = 0
    @Volatile var rxLost: Int = 0
    /**
     * -1 means no frame has been seen yet, so the first frame counts no loss.
     */
    private var lastSeq = -1
    /**
     * Counts only microphone frames that the recorder callback sent while the floor was held.
     */
    @Volatile var txFrames: Long = 0

    @Volatile var lastText: String = ""

    // 最近一次 ping 的本机发送时刻（毫秒）
    private var pingTs = 0L

    // 发言优先级
    @Volatile var prio: Int = 0

    // 15 秒 ping 保活 + 接收状态上报
    private val pinger = object : Runnable {
        // Reposts itself whether or not the link is up, so the cycle survives drops until
        // disconnect removes it.
        override fun run() {
            if (Link.connected) {
                pingTs = System.currentTimeMillis()  // 本机 ts — 配合服务端 echo 的 ts
                // 发 ping，服务端回 pong 时原样带回 ts
                sendText(JSONObject().put("t", "ping").put("ts", pingTs))
                // 顺手上报 recv_stat
                reportStat()
            }
            // onOpen removes pending runs before posting, so repeated opens do not stack parallel
            // ping chains.
            ui.postDelayed(this, Defaults.PING_SEC * 1000)
        }
    }

    fun connect() {
        // Clearing the flag here lets a connect after disconnect, or after a fatal server error,
        // resume auto-reconnect.
        closing.set(false)
        val nowMs = System.currentTimeMillis()

        // Guards against a second concurrent attempt, but only for CONNECT_STUCK_MS after
        // connectStartedAt.
        if (Link.connecting) {
            val elapsed = nowMs - Link.connectStartedAt
            if (elapsed < CONNECT_STUCK_MS) {
                return
            }
            Link.log("上次连接尝试已卡住 ${elapsed / 1000} 秒，丢弃并重新发起")
            try { ws?.cancel() } catch (_: Throwable) {}
            ws = null
            Link.connecting = false
        }
        if (Link.connected) {
            return
        }

        // An unusable address stops here without scheduling a reconnect, so nothing retries until
        // connect is called again.
        val base = Link.normalizeBase(Link.activeHost)
        if (base == null) {
            Link.lastError = "服务端地址格式不对：${Link.activeHost}"
            Link.state("地址错误")
            return
        }
        val httpUrl = base.toHttpUrlOrNull()
        if (httpUrl == null) {
            Link.lastError = "服务端地址无法解析"
            Link.state("地址错误")
            return
        }
        // Appends the path segment ws after any path already in the base URL, then the code, role
        // and name query parameters, plus token only when one is set.
        val url = httpUrl.newBuilder()
            .addPathSegment("ws")
            .addQueryParameter("code", Link.code)
            .addQueryParameter("role", Link.role)
            .addQueryParameter("name", Link.name.ifEmpty { defaultDeviceName() })
            .apply { if (Link.token.isNotEmpty()) addQueryParameter("token", Link.token) }
            .build()

        // Marks the attempt and its start time before newWebSocket, so a concurrent connect call
        // returns early through the stuck check.
        Link.connecting = true
        Link.connectStartedAt = System.currentTimeMillis()
        Link.state(if (attempt == 0) "正在连接…" else "正在重连（第 $attempt 次）…")
        val dualInfo = if (Link.host2.isNotEmpty()) "；备用=${Link.host2}；主地址已失败${Link.primaryFails}次" else ""
        Link.log("连接 → $base（${Link.activeLabel}）$dualInfo")

        // newWebSocket returns at once, and the result arrives later in onOpen or onFailure. Only
        // an exception while building the request or socket is handled here.
        try {
            val req = Request.Builder().url(url).build()
            ws = Http.attemptClient.newWebSocket(req, this)
        } catch (t: Throwable) {
            Link.connecting = false
            Link.connected = false
            Link.lastError = t.message ?: t.javaClass.simpleName
            Link.state("连接失败：${Link.lastError}")
            Link.log("创建连接异常：${t.javaClass.simpleName}: ${Link.lastError}")
            scheduleReconnect()
        }
    }

    /**
     * Name used when Link.name is empty, chosen by role.
     */
    private fun defaultDeviceName(): String = when (Link.role) {
        "speaker" -> "安卓发送端"
        "admin" -> "管理端"
        "monitor" -> "监看端"
        else -> "安卓接收端"
    }

    /**
     * Resets the error and the attempt counter, announces capabilities, then restarts the ping
     * cycle.
     */
    override fun onOpen(webSocket: WebSocket, response: Response) {
        Link.connected = true
        Link.connecting = false
        Link.connectedAt = System.currentTimeMillis()
        Link.lastRecvAt = System.currentTimeMillis()
        Link.lastError = ""
        attempt = 0
        Link.onConnected()
        Link.state("已连接（${Link.activeLabel}）")
        Link.log("已连接到 ${Link.activeHost}，频道 ${Link.code}")
        // 上报本机能力
        sendText(JSONObject().put("t", "caps").put("caps",
            JSONObject().put("tts", true).put("aec", true).put("vol", true)))
        ui.removeCallbacks(pinger)
        ui.postDelayed(pinger, Defaults.PING_SEC * 1000)
    }

    /**
     * lastRecvAt is updated before parsing, so even malformed text counts as activity. Unknown
     * types are ignored, and parse errors are logged rather than thrown.
     */
    override fun onMessage(webSocket: WebSocket, text: String) {
        Link.lastRecvAt = System.currentTimeMillis()
        try {
            val o = JSONObject(text)
            when (o.optString("t")) {
                "welcome" -> {
                    Link.myCid = o.optString("cid")
                    Link.peerRecv = o.optInt("recv", 0)
                    Link.serverVersion = o.optString("ver")   // 服务端版本号
                    val aud = o.optJSONObject("audio")
                    if (aud != null) {
                        // Missing fields fall back to 16000 Hz, 16 bits and 40 ms frames.
                        Link.audioRate = aud.optInt("sampleRate", 16000)
                        // bits 决定二进制帧按 8bit 还是 16bit 解码
                        Link.audioBits = aud.optInt("bits", 16)
                        Link.audioFrameMs = aud.optInt("frameMs", 40)
                    }
                    // 接收端：握手后立即启动播放器
                    if (isListener()) player.start(Link.audioRate)
                    // 开关仍开着时，连上后自动重新申请话筒
                    if (Link.pendingTalk && (Link.role == "speaker" || Link.role == "admin")) {
                        // pendingTalk survives a reconnect, so a user still holding the talk
                        // switch re-requests the floor once the handshake arrives.
                        requestFloor()
                        Link.log("连接就绪，自动申请话筒（因为开关还开着）")
                    } else if (Link.pendingTalk) {
                        Link.log("⚠ 开关是开的，但当前角色 ${Link.role} 不能发言，未申请话筒")
                    }
                    Link.log("握手成功：${o.optString("code")} / ${aud?.optString("name") ?: "hi"}")
                }
                "speaking" -> {
                    // cid 为 null 表示话筒已释放
                    val cid = if (o.isNull("cid")) null else o.optString("cid")
                    // A null cid means the floor was released, and any other client's cid also
                    // clears hasFloor here.
                    val isMine = (cid != null && cid == Link.myCid)
                    Link.log("收到 speaking：cid=${cid} / 我的 cid=${Link.myCid} → hasFloor=$isMine")
                    Link.hasFloor = isMine
                    Link.myTurn = isMine
                    Link.speakingName = if (cid != null) o.optString("name") else null
                    // startTalking returns without starting the recorder unless pendingTalk is
                    // still set.
                    if (isMine) startTalking() else stopTalkingLocal()
                }
                "busy" -> {
                    Link.hasFloor = false
                    Link.pendingTalk = false   // busy 后清掉本地挂起标志，避免误判还能发
                    Link.myTurn = false
                    Link.state("话筒被占用（${o.optString("by")}）")
                    Link.log("申请发言被拒：${o.optString("by")} 正在说话")
                }
                "preempted" -> {
                    // 高优打断：服务端已经把话筒回收，我们也得停
                    Link.hasFloor = false
                    // The recorder is not stopped here, but its callback sends only while hasFloor
                    // is true, so clearing it halts outgoing audio.
                    Link.pendingTalk = false
                    Link.myTurn = false
                    Link.state("被 ${o.optString("by")} 的紧急广播打断")
                    Link.log("发言被抢占")
                }
                "text" -> {
                    lastText = o.optString("msg")
                    // 通知界面，接收端再 TTS 朗读
                    Link.fire(Link.EV_TEXT, lastText)
                    // repeat defaults to 1 when absent. The UI event fires for every role, but
                    // only listeners speak the text.
                    if (isListener()) Tts.speak(context, lastText, o.optInt("repeat", 1))
                }
                "audio" -> {
                    // A message without an audio object leaves the current format unchanged.
                    val aud = o.optJSONObject("audio") ?: return
                    val rate = aud.optInt("sampleRate", 16000)
                    Link.audioRate = rate
                    Link.audioBits = aud.optInt("bits", 16)
                    Link.audioFrameMs = aud.optInt("frameMs", 40)
                    if (isListener()) player.start(rate)
                }
                "set_vol" -> {
                    // 设置本机播放音量
                    player.volume = o.optDouble("vol", 1.0).toFloat()
                }
                "pong" -> {
                    // RTT：服务端 echo 了 ts，用本机当前时间减去当时 ping 的 ts 得到往返延迟
                    val echoTs = o.optLong("ts", 0L)
                    if (echoTs > 0L) {
                        // echoTs is the pingTs this client sent. For a ping at 1000 and a pong at
                        // 1045, rttMs is 45.
                        Link.rttMs = (System.currentTimeMillis() - echoTs).toInt()
                    }
                }
                "peers" -> { Link.peerRecv = o.optInt("recv", 0) }
                "error" -> {
                    val code = o.optString("code"); val msg = o.optString("msg")
                    Link.lastError = "$code $msg"
                    Link.state("服务端拒绝：$msg")
                    // Only these three codes stop auto-reconnect; any other error code leaves the
                    // next close or failure free to reconnect.
                    if (code == "NO_TOKEN" || code == "BAD_ROLE" || code == "BAD_ROOM") {
                        closing.set(true)  // 停止自动重连
                    }
                }
            }
        } catch (e: Exception) {
            Link.log("消息解析异常: ${e.message}")
        }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        Link.lastRecvAt = System.currentTimeMillis()
        // 二进制 = XY 音频帧，统一经 Link.audioBits 路由到 8bit / 16bit 解码器
        if (bytes.size < 5 || bytes[0].toInt() != 0x58) return
        // seq 跟踪丢包
        if (isListener()) {
            // Bytes 2 and 3 form a big-endian 16-bit sequence; for example 0x01 and 0x02 give 258.
            // The size check above guarantees at least one payload byte after the 4-byte header.
            val seq = ((bytes[2].toInt() and 0xFF) shl 8) or (bytes[3].toInt() and 0xFF)
            if (lastSeq >= 0) {
                // Wraps at 16 bits, so 65535 expects 0. If the last frame was 10 and 13 arrives,
                // the expected value is 11 and 2 frames are added to rxLost.
                val exp = (lastSeq + 1) and 0xFFFF
                if (seq != exp) rxLost += (seq - exp) and 0xFFFF
            }
            lastSeq = seq
            rxFrames++
            val bits = Link.audioBits
            if (bits == 8) {
                // bytes 是 XY 头 4 字节 + 音频；直接把 offset+4 的区间交给 8bit 反量化器
                player.feed8bit(bytes.asByteArrayRange(4, bytes.size - 4), 0, bytes.size - 4)
            } else {
                // Any bits value other than 8 is decoded as 16-bit.
                player.feed16bit(bytes.asByteArrayRange(4, bytes.size - 4), 0, bytes.size - 4)
            }
        }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        // forceReconnect has already scheduled the reconnect for the socket it dropped.
        if (webSocket === dropped) return
        // Captured before the flags are cleared so the log can tell a dropped link from a failed
        // attempt.
        val wasConnected = Link.connected
        Link.connected = false; Link.connecting = false
        Link.hasFloor = false; Link.myTurn = false; stopTalkingLocal()
        Link.lastError = t.message ?: t.javaClass.simpleName
        if (!closing.get()) {
            Link.state("连接断开：${Link.lastError}")
            Link.log(if (wasConnected) "连接断开，准备重连" else "连接失败：${Link.lastError}")
            scheduleReconnect()
        } else Link.state("已停止")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Applies the same state reset as onFailure and reports the close code in the status.
        Link.connected = false; Link.connecting = false; Link.hasFloor = false; stopTalkingLocal()
        if (!closing.get()) {
            Link.state("连接被关闭（$code）")
            scheduleReconnect()
        } else Link.state("已停止")
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Replies to the server's close with code 1000 so the close handshake completes and
        // onClosed follows.
        webSocket.close(1000, null)
    }

    /**
     * Each call counts a reconnect, moves Link to its next target address, and posts connect after
     * RECONNECT_MS.
     */
    private fun scheduleReconnect() {
        if (closing.get()) return
        attempt++
        Link.reconnects++
        // 失败后切换到下一个目标地址
        Link.nextTargetAfterFailure()
        Link.state("连接断开，2 秒后重连（${Link.activeLabel}）…")
        // closing is checked again when the delay fires, so a disconnect during the wait cancels
        // the reconnect.
        ui.postDelayed({ if (!closing.get()) connect() }, Defaults.RECONNECT_MS)
    }

    fun disconnect() {
        // Set first so the onClosed or onFailure triggered by the close reports a stopped state
        // instead of reconnecting.
        closing.set(true)
        ui.removeCallbacks(pinger)
        Link.pendingTalk = false
        Link.hasFloor = false
        stopTalkingLocal()
        // bye is queued before close so the server is told of a deliberate exit.
        try { sendText(JSONObject().put("t", "bye")); ws?.close(1000, "user stop") } catch (_: Exception) {}
        ws = null; Link.connected = false; Link.connecting = false; Link.state("已停止")
    }

    // ---- 发言 ----
    fun startTalk(priority: Int = 0) {
        // Set before the connection check so that, if the link is down, the welcome after
        // reconnecting requests the floor on the user's behalf.
        Link.pendingTalk = true
        prio = priority
        if (!Link.connected) {
            Link.log("申请话筒：还没连上，先重连（连上后会自动再申请）")
            Link.state("还没连上，正在重连…")
            connect(); return
        }
        if (Link.hasFloor) {
            // 已经拿到话筒
            startTalking()
        } else {
            // The state is set before sending, so a quick busy reply is not overwritten.
            Link.state("正在申请话筒…")
            // The actual floor grant arrives later as a speaking message that carries this
            // client's cid.
            requestFloor()
            Link.log("已发送 talk_start（prio=$prio），等待服务端分配话筒")
        }
    }
    /**
     * Sends the priority stored by the last startTalk call, including when called from the welcome
     * handler.
     */
    private fun requestFloor() {
        sendText(JSONObject().put("t", "talk_start").put("prio", prio))
    }

    /** 检测到连接僵死时调用：主动关闭当前连接并重连。 */
    fun forceReconnect(reason: String) {
        if (closing.get()) return
        Link.log("检测到连接僵死（$reason），主动重建连接")
        Link.connected = false
        Link.connecting = false
        Link.hasFloor = false
        Link.myTurn = false
        stopTalkingLocal()
        // Recording the socket before cancel makes its later onFailure return early, since the
        // reconnect is scheduled here.
        dropped = ws
        try { ws?.cancel() } catch (_: Throwable) {}
        ws = null
        Link.state("连接已失效，正在重连…")
        scheduleReconnect()
    }

    fun stopTalk() {
        Link.pendingTalk = false
        stopTalkingLocal()
        // talk_end is sent only if the server had granted the floor, so a request still pending
        // just clears local flags.
        if (Link.hasFloor) {
            sendText(JSONObject().put("t", "talk_end"))
            Link.hasFloor = false
        }
        Link.myTurn = false
        if (Link.connected) Link.state("已连接")
    }

    /**
     * Returns if the recorder is already running, or if stopTalk cleared pendingTalk before the
     * grant arrived.
     */
    private fun startTalking() {
        if (!Link.pendingTalk || recorder.isRunning) return
        recorder.start(Link.audioRate, Link.audioFrameMs) { frame, len ->
            if (Link.hasFloor) { ws?.send(frame.toByteString(0, len)); txFrames++ }
        }
    }
    private fun stopTalkingLocal() { recorder.stop() }

    // ---- 文本朗读 ----
    fun sendTextMessage(msg: String, repeat: Int = 1) {
        // Text messages are always sent with prio 1, whatever priority startTalk last used.
        sendText(JSONObject().put("t", "text").put("msg", msg).put("repeat", repeat).put("prio", 1))
    }
    // ---- 远端音量 ----
    fun setRemoteVolume(v: Double) {
        sendText(JSONObject().put("t", "set_vol").put("target", "all").put("vol", v))
    }
    // ---- 切换音质档 ----
    fun setQuality(profile: String) {
        sendText(JSONObject().put("t", "set_quality").put("profile", profile))
    }

    /**
     * Converts dropped bytes to milliseconds at 2 bytes per sample. At 16000 Hz that is 32 bytes
     * per ms, so 3200 dropped bytes report 100. The divisor is at least 1, which keeps a rate
     * below 500 from dividing by zero.
     */
    private fun reportStat() {
        try {
            // dropped 字节按每毫秒字节数换算成估算丢失的毫秒数
            val estimatedLost = (player.buffer.droppedBytes /
                ((Link.audioRate * 2 / 1000).coerceAtLeast(1))).toInt()
            sendText(JSONObject().put("t", "recv_stat")
                .put("playing", player.playing)
                .put("bufMs", player.buffer.getBufferedMs())
                .put("jitterMs", 0)   // 未测抖动，固定报 0
                .put("lost", estimatedLost)
                .put("vol", player.volume)
                .put("tts", true))
        } catch (_: Exception) {}
    }

    /**
     * Does nothing when no socket exists, and swallows send errors, so callers get no failure
     * signal.
     */
    private fun sendText(o: JSONObject) {
        try { ws?.send(o.toString()) } catch (_: Exception) {}
    }

    /**
     * Only these two roles start the player, decode binary frames and speak text.
     */
    private fun isListener(): Boolean = Link.role == "receiver" || Link.role == "monitor"
}
