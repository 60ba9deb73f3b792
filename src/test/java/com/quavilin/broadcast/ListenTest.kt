/*
 * Checks playback on the receiver. PlayedAudio records non-silent blocks with their sample rate,
 * and the tests poll that list. It covers loss counting from sequence gaps, 8-bit playback at 8000
 * Hz after choosing 省流量, and a block size with an odd byte count.
 */
package com.quavilin.broadcast

import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Jobs 4 and 9: a receiver plays the channel's audio, in the channel's quality. */
class ListenTest : AppTest() {
    @Before
    fun clearPlayed() = PlayedAudio.played.clear()

    private fun speak(peer: Peer, seqs: Iterable<Int>) {
        // Frames are sent only after the peer sees a speaking message with its own name.
        peer.send(JSONObject().put("t", "talk_start").put("prio", 0))
        waitFor("floor") { peer.got("speaking") { it.optString("name") == peer.name } }
        for (seq in seqs) peer.ws.send(xyFrame(seq, 1000).toByteString())
    }

    @Test
    fun receiverPlaysSpeakerAndCountsLostFrames() {
        connect("接收端")
        // Sequences 0 to 5 and 8: seven frames arrive, and 6 and 7 are missing, so rxLost is 2.
        speak(Peer("speaker", "老王"), (0..5) + 8)
        waitFor("playback") { PlayedAudio.played.any { (rate, s) -> rate == 16000 && s.all { it == 1000.toShort() } } }
        waitFor("frames") { LinkService.socket!!.rxFrames == 7L }
        assertEquals(2, LinkService.socket!!.rxLost)
        waitFor("speaker shown") { screenText().contains("正在讲话：老王") }
    }

    @Test
    fun lowQualityPlays8BitAt8000Hz() {
        connect("接收端")
        click("省流量")
        waitFor("audio format") { Link.audioRate == 8000 && Link.audioBits == 8 }
        assertEquals("lo", Link.profile)
        speak(Peer("speaker", "老王"), 0..5)
        // 1000 = 0x03E8: the stand-in keeps the high byte, 3, which comes back as 3 shl 8
        waitFor("playback") { PlayedAudio.played.any { (rate, s) -> rate == 8000 && s.all { it == 768.toShort() } } }
    }

    @Test
    fun oddBytesPerBlockStayAligned() {
        val player = Player(activity)
        player.start(11025)   // 20 ms = 441 bytes
        // 2205 samples are 4410 bytes, ten 441-byte blocks. The feed starts at offset 4 to skip
        // the header.
        val pcm = xyFrame(0, 1000, 2205)
        player.feed16bit(pcm, 4, pcm.size - 4)
        waitFor("playback") { PlayedAudio.played.size >= 3 }
        player.stop()
        // Every sample is 1000 or silence; a sample split across blocks would show up as some
        // other value.
        assertTrue(PlayedAudio.played.all { (_, s) -> s.all { it == 1000.toShort() || it == 0.toShort() } })
    }
}
