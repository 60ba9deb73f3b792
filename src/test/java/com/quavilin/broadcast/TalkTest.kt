/*
 * Drives the "发言" switch against relaying peers, with Robolectric's AudioRecord fed by a fake
 * microphone. Each test connects the app, toggles the switch (and "紧急" for priority), then waits
 * on Link's floor state and on what peers receive or the screen shows.
 */
package com.quavilin.broadcast

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowAudioRecord

/** Job 5: talk with the 发言 switch. */
class TalkTest : AppTest() {
    /**
     * Installed before each test and cleared after it, so every recording reads one constant
     * sample at a real-time pace; a 1280-byte read, for instance, sleeps 40 ms.
     */
    @Before
    fun microphone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep(sizeInBytes / 32L)   // 16 kHz, 16-bit: 32 bytes a millisecond
            // Each 16-bit sample is written low byte first as 0xE8, 0x03, that is 3 × 256 + 232 =
            // 1000, the value the first test reads back.
            for (i in offset until offset + sizeInBytes step 2) { audioData[i] = 0xE8.toByte(); audioData[i + 1] = 0x03 }
            return sizeInBytes
        }
    })

    @After
    fun noMicrophone() = ShadowAudioRecord.clearSource()

    @Test
    fun switchedOnBeforeTheLinkTalksOnceConnected() {
        val listener = Peer("receiver", "听众")
        // The switch is turned on before any link exists, so talking must start by itself once
        // connected.
        click("发言")
        connect("发送端", TOKEN)
        waitFor("floor") { Link.hasFloor }
        waitFor("frames at the peer") { listener.frames.size >= 3 }
        val frame = listener.frames[1]
        assertEquals(0x58, frame[0].toInt())
        assertEquals(1, frame[3].toInt())
        // Bytes 4 and 5 of the second frame, joined low byte first, must give back the fake
        // microphone's 1000.
        assertEquals(1000, (frame[4].toInt() and 0xFF) or (frame[5].toInt() shl 8))

        click("发言")
        // The listener sees the release as a "speaking" message whose cid is null.
        waitFor("floor released") { listener.got("speaking") { it.isNull("cid") } }
        assertFalse(Link.hasFloor)
    }

    @Test
    fun busyFloorThenUrgentTakesIt() {
        val holder = Peer("speaker", "老王")
        // The peer holds the floor at priority 0 before the app connects, so the app's first
        // request finds it taken.
        holder.send(JSONObject().put("t", "talk_start").put("prio", 0))
        connect("发送端", TOKEN)
        click("发言")
        waitFor("busy") { screenText().contains("状态：话筒被占用（老王）") }
        // Switch off, turn on "紧急" and ask again; the urgent request must win, and the holder must
        // be told it was preempted by "app".
        click("发言")
        click("紧急")
        click("发言")
        waitFor("floor") { Link.hasFloor }
        waitFor("holder preempted") { holder.got("preempted") { it.getString("by") == "app" } }
    }

    @Test
    fun preemptedByUrgentPeerStopsRecording() {
        connect("管理端", TOKEN)
        click("发言")
        waitFor("sending") { Link.hasFloor && LinkService.socket!!.txFrames > 0 }
        Peer("admin", "站长").send(JSONObject().put("t", "talk_start").put("prio", 1))
        waitFor("preempted") { screenText().contains("状态：被 站长 的紧急广播打断") }
        waitFor("speaker shown") { screenText().contains("正在讲话：站长") }
        val sent = LinkService.socket!!.txFrames
        // Recording has stopped only if the sent frame count stays the same over these 200 ms.
        Thread.sleep(200)
        assertEquals(sent, LinkService.socket!!.txFrames)
    }
}
