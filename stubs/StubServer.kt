/*
 * Stand-in for the broadcast server, which can't be had here: a small working replacement written from what
 * XySocket and Update send and expect, on mockwebserver (HTTP and WebSocket on one port). It relays for real
 * between the clients of a channel: the floor, XY audio frames, text notices, volume and quality.
 * Alone: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServerKt
 *        -Dexec.args="PORT TOKEN [APK VERSION_NAME VERSION_CODE]"
 */
package stubs

import java.io.File
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import okio.source
import org.json.JSONObject

/**
 * Serves one MockWebServer whose dispatch sends /ws to a new Member per connection and serves
 * /api/appinfo and /apk only when a package file was given. A Member joins the Room for its code
 * after its checks pass, and a talker also needs the matching token. All room state is changed
 * only while synchronized on the server. A talker takes the floor unless the holder's prio is
 * equal or higher. Binary frames of at least 4 bytes from the holder go to listeners, cut to 8-bit
 * when the room's profile has 8 bits.
 */
class StubServer(
    private val token: String,
    private val apk: File? = null,
    private val apkVersionName: String = "",
    private val apkVersionCode: Int = 0,
) : Dispatcher() {

    class Profile(val name: String, val sampleRate: Int, val bits: Int) {
        fun json(): JSONObject = JSONObject().put("name", name).put("sampleRate", sampleRate).put("bits", bits).put("frameMs", 40)
    }

    private class Room { val members = ArrayList<Member>(); var profile = PROFILES.getValue("hi"); var holder: Member? = null; var holderPrio = 0 }

    val server = MockWebServer().also { it.dispatcher = this }
    private val rooms = HashMap<String, Room>()
    private var lastCid = 0

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when (url.encodedPath) {
            "/ws" -> MockResponse().withWebSocketUpgrade(Member(url.queryParameter("code").orEmpty(),
                url.queryParameter("role").orEmpty(), url.queryParameter("name").orEmpty(), url.queryParameter("token").orEmpty()))
            "/api/appinfo" -> MockResponse().setHeader("Content-Type", "application/json").setBody(
                if (apk == null) JSONObject().put("ok", false).put("msg", "没有安装包").toString()
                else JSONObject().put("ok", true).put("versionName", apkVersionName).put("versionCode", apkVersionCode)
                    .put("size", apk.length()).put("url", "/apk").toString())
            "/apk" -> if (apk == null) MockResponse().setResponseCode(404)
                else MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().apply { apk.source().use { writeAll(it) } })
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** One client of a channel. */
    private inner class Member(val code: String, val role: String, val name: String, val given: String) : WebSocketListener() {
        lateinit var ws: WebSocket
        var room: Room? = null
        val cid = synchronized(this@StubServer) { "c${++lastCid}" }
        val listener get() = role == "receiver" || role == "monitor"
        val talker get() = role == "speaker" || role == "admin"

        fun send(o: JSONObject) { ws.send(o.toString()) }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            val refusal = when {
                code.isEmpty() -> "BAD_ROOM" to "缺少频道号"
                !listener && !talker -> "BAD_ROLE" to "未知角色：$role"
                talker && given != token -> "NO_TOKEN" to "口令不对"
                else -> null
            }
            if (refusal != null) {
                send(JSONObject().put("t", "error").put("code", refusal.first).put("msg", refusal.second))
                webSocket.close(1008, refusal.first)
                return
            }
            synchronized(this@StubServer) {
                val r = rooms.getOrPut(code) { Room() }
                room = r
                r.members += this
                send(JSONObject().put("t", "welcome").put("cid", cid).put("code", code).put("ver", VERSION)
                    .put("recv", r.members.count { it.listener }).put("audio", r.profile.json()))
                if (listener) sendPeers(r)
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val o = JSONObject(text)
            synchronized(this@StubServer) {
                val r = room ?: return
                when (o.optString("t")) {
                    "ping" -> send(JSONObject().put("t", "pong").put("ts", o.optLong("ts")))
                    "bye" -> webSocket.close(1000, "bye")
                    "talk_start" -> if (talker) takeFloor(r, o.optInt("prio", 0))
                    "talk_end" -> if (r.holder === this) releaseFloor(r)
                    "text" -> r.members.filter { it.listener }.forEach {
                        it.send(JSONObject().put("t", "text").put("msg", o.optString("msg")).put("repeat", o.optInt("repeat", 1)))
                    }
                    "set_vol" -> r.members.filter { it.listener }.forEach {
                        it.send(JSONObject().put("t", "set_vol").put("vol", o.optDouble("vol", 1.0)))
                    }
                    "set_quality" -> PROFILES[o.optString("profile")]?.let { p ->
                        r.profile = p
                        r.members.forEach { it.send(JSONObject().put("t", "audio").put("audio", p.json())) }
                    }
                    // caps and recv_stat are taken and need no answer
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(this@StubServer) {
                val r = room ?: return
                if (r.holder !== this || bytes.size < 4) return
                val frame = if (r.profile.bits == 8) to8bit(bytes.toByteArray()).toByteString() else bytes
                r.members.filter { it.listener }.forEach { it.ws.send(frame) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = leave()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave()

        private fun leave() {
            synchronized(this@StubServer) {
                val r = room ?: return
                room = null
                r.members -= this
                if (r.holder === this) releaseFloor(r)
                if (listener) sendPeers(r)
            }
        }

        private fun takeFloor(r: Room, prio: Int) {
            val h = r.holder
            if (h != null && h !== this) {
                if (r.holderPrio >= prio) { send(JSONObject().put("t", "busy").put("by", h.name)); return }
                h.send(JSONObject().put("t", "preempted").put("by", name))
            }
            r.holder = this
            r.holderPrio = prio
            r.members.forEach { it.send(JSONObject().put("t", "speaking").put("cid", cid).put("name", name)) }
        }
    }

    private fun releaseFloor(r: Room) {
        r.holder = null
        r.members.forEach { it.send(JSONObject().put("t", "speaking").put("cid", JSONObject.NULL)) }
    }

    private fun sendPeers(r: Room) {
        val o = JSONObject().put("t", "peers").put("recv", r.members.count { it.listener })
        r.members.forEach { it.send(o) }
    }

    companion object {
        const val VERSION = "stub-1.0"
        val PROFILES = mapOf("hi" to Profile("hi", 16000, 16), "lo" to Profile("lo", 8000, 8))

        /** XY frame with 16-bit little-endian PCM → same 4-byte header with 8-bit unsigned PCM. */
        fun to8bit(frame: ByteArray): ByteArray {
            val out = ByteArray(4 + (frame.size - 4) / 2)
            frame.copyInto(out, 0, 0, 4)
            for (i in 4 until out.size) out[i] = (frame[4 + (i - 4) * 2 + 1] + 128).toByte()
            return out
        }
    }
}

fun main(args: Array<String>) {
    val apk = args.getOrNull(2)?.let(::File)
    val stub = StubServer(args.getOrElse(1) { "" }, apk, args.getOrElse(3) { "" }, args.getOrNull(4)?.toInt() ?: 0)
    stub.server.start(args.getOrNull(0)?.toInt() ?: 8899)
    println("stand-in broadcast server on ${stub.server.hostName}:${stub.server.port}" + (apk?.let { ", serving $it" } ?: ""))
    Thread.currentThread().join()
}
