/*
 * Base harness for Robolectric tests that drive MainActivity the way a user would, against a local
 * StubServer. Before each test, Link's reassignable static fields are saved, a stub is started and
 * the activity is launched. Afterwards, Host.reset stops the service, the harness waits for OkHttp
 * calls to end, peers and stubs are closed, and Link is restored. The helpers find views by text,
 * hint or content description, click and then step Host, and poll with waitFor, which keeps the
 * main looper running while it waits. Peer is a second WebSocket client in the same channel that
 * records what it receives.
 */
package com.quavilin.broadcast

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.lang.reflect.Modifier
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/**
 * The stub is built with TOKEN, so connections that send it are accepted. CODE is the channel that
 * connect types and that Peer joins.
 */
const val TOKEN = "t0ken"
const val CODE = "8001"

/** Base of the tests that run the app through MainActivity, against the stand-in server of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Every stub and peer is kept here so finish can close them all, including extra ones a test
     * adds.
     */
    private val stubs = ArrayList<StubServer>()
    private val peers = ArrayList<Peer>()
    lateinit var stub: StubServer
    lateinit var activity: MainActivity

    @Before
    fun launch() {
        // save keeps only its first snapshot, so every restore in this process returns Link to its
        // state before the first test.
        LinkState.save()
        stub = startStub(StubServer(TOKEN))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun finish() {
        Host.reset()
        // the link's callbacks run on OkHttp's threads: let them end before Link is put back
        waitFor("the link to close") { Http.attemptClient.dispatcher.runningCallsCount() == 0 }
        Tts.shutdown()
        // Close code 1000 is a normal WebSocket closure.
        peers.forEach { it.ws.close(1000, null) }
        stubs.forEach { it.server.shutdown() }
        LinkState.restore()
    }

    fun startStub(s: StubServer) = s.also { it.server.start(); stubs += it }
    val StubServer.address get() = "${server.hostName}:${server.port}"

    /**
     * Pre-order walk of the view tree from the decor view, parents before children.
     */
    fun views(v: View = activity.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Matches a TextView's text or hint, or any view's content description. A Button matches by
     * its label. first throws if nothing matches.
     */
    inline fun <reified T : View> find(label: String): T = views().filterIsInstance<T>().first {
        (it as? TextView)?.text?.toString() == label || (it as? TextView)?.hint?.toString() == label ||
            it.contentDescription?.toString() == label
    }
    fun screenText() = views().mapNotNull { (it as? TextView)?.text?.toString() }.joinToString("\n")
    /**
     * Steps Host after the click so that a service start or stop the click asked for runs at once.
     */
    fun click(label: String) { find<View>(label).performClick(); Host.step() }
    fun type(hint: String, value: String) = find<EditText>(hint).setText(value)

    /**
     * The timeout is checked before each step. Polling is every 20 ms, and the failure message
     * includes all screen text to show what was on screen.
     */
    fun waitFor(what: String, seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n${screenText()}" }
            Host.step()
            Thread.sleep(20)
        }
    }

    /** Fills in the screen and presses 启动, as a user would, and waits for the welcome. */
    fun connect(role: String, token: String = "", host: String = stub.address, welcome: Boolean = true) {
        type("服务器地址", host)
        type("频道号", CODE)
        type("名称", "app")
        type("口令", token)
        // The role argument is a radio button's label, e.g. "接收端".
        click(role)
        click("启动")
        // The welcome counts as received when Link is connected and has its own cid. Tests that
        // expect a refusal pass welcome = false.
        if (welcome) waitFor("welcome") { Link.connected && Link.myCid.isNotEmpty() }
    }

    /** The other phone of the channel: a plain OkHttp WebSocket client. */
    inner class Peer(role: String, val name: String, token: String = TOKEN) : WebSocketListener() {
        val texts = CopyOnWriteArrayList<JSONObject>()
        val frames = CopyOnWriteArrayList<ByteString>()
        /**
         * The URL uses http; OkHttp accepts http and https URLs for WebSockets. The query values
         * are not encoded.
         */
        val ws: WebSocket = OkHttpClient().newWebSocket(Request.Builder()
            .url("http://${stub.address}/ws?code=$CODE&role=$role&name=$name&token=$token").build(), this)

        /**
         * The constructor blocks until this peer's own welcome arrives, so a Peer can only be made
         * after the stub is started.
         */
        init { peers += this; waitFor("peer welcome") { got("welcome") } }

        fun send(o: JSONObject) = ws.send(o.toString())
        /**
         * Matches messages on their "t" field plus an optional test of the whole JSON object.
         */
        fun got(t: String, test: (JSONObject) -> Boolean = { true }) = texts.any { it.optString("t") == t && test(it) }
        override fun onMessage(webSocket: WebSocket, text: String) { texts += JSONObject(text) }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames += bytes }
        /**
         * Answers the server's close so the closing handshake completes.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        /**
         * Failures are ignored; a test waiting on this peer then fails through waitFor's timeout.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
    }
}

/** Link is process-wide: each test puts back what it changed. */
object LinkState {
    /**
     * Only static fields that are not final, i.e. those that can be reassigned, are saved and put
     * back.
     */
    private val fields = Link::class.java.declaredFields
        .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }.onEach { it.isAccessible = true }
    private var saved: Map<java.lang.reflect.Field, Any?> = emptyMap()
    fun save() { if (saved.isEmpty()) saved = fields.associateWith { it.get(null) } }
    fun restore() = saved.forEach { (f, v) -> f.set(null, v) }
}

/** XY frame: 0x58 0x10, big-endian seq, then little-endian 16-bit PCM of one value. */
fun xyFrame(seq: Int, sample: Int, samples: Int = 640): ByteArray = ByteArray(4 + samples * 2).also {
    it[0] = 0x58; it[1] = 0x10; it[2] = (seq shr 8).toByte(); it[3] = seq.toByte()
    for (i in 0 until samples) { it[4 + 2 * i] = sample.toByte(); it[5 + 2 * i] = (sample shr 8).toByte() }
}
