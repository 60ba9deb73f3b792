/*
 * Checks link health and speech settings through the screen. It forces time forward on the main
 * looper with idleFor so the ping and stats timers fire at once. It checks that a link silent past
 * the read timeout is rebuilt. It also checks that the sliders map onto the Tts ranges, and that
 * self-test, voice listing and settings report through the log.
 */
package com.quavilin.broadcast

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.widget.SeekBar
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.StubServer

/** Jobs 10 and 11: link health, TTS settings. */
class HealthTtsTest : AppTest() {
    @Test
    fun screenShowsRoundTripOfPing() {
        connect("接收端")
        // -1 makes sure the round trip that waitFor sees comes from a new ping.
        Link.rttMs = -1
        // Jumps the main looper ahead by one ping interval so the ping timer fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Defaults.PING_SEC))
        waitFor("round trip") { Link.rttMs >= 0 && screenText().contains("往返 ${Link.rttMs} ms") }
        assertTrue(screenText().contains("在线接收端 1 · 服务端版本 ${StubServer.VERSION}"))
    }

    @Test
    fun silentLinkIsRebuilt() {
        connect("接收端")
        // The last receive is set one second past the read timeout; idling one stats interval
        // makes the check run.
        Link.lastRecvAt = System.currentTimeMillis() - (Defaults.READ_TIMEOUT_SEC + 1) * 1000
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Defaults.STAT_SEC))
        assertTrue(screenText().contains("检测到连接僵死"))
        waitFor("link rebuilt") { Link.connected && screenText().contains("已连接（主服务器）") }
        assertEquals(1, Link.reconnects)
    }

    @Test
    fun slidersSetRateAndPitchInTheirRanges() {
        val rate = find<SeekBar>("语速")
        // The start position maps back to DEFAULT_TTS_RATE.
        assertEquals(DEFAULT_TTS_RATE, Tts.rateMin + rate.progress / 100f, 0.001f)
        rate.progress = rate.max
        assertEquals(Tts.rateMax, Tts.speechRate)
        rate.progress = 0
        assertEquals(Tts.rateMin, Tts.speechRate)
        // Pitch = 0.6 + 80/100 = 1.4.
        find<SeekBar>("音调").progress = 80
        assertEquals(1.4f, Tts.pitch)
    }

    @Test
    fun selfTestSpeaksOnceTheEngineIsReady() {
        click("试听")
        // Before the engine reports init, self-test only logs that it is still initializing.
        assertTrue(screenText().contains("当前不可用：正在初始化…"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // The shadow's init is completed by hand, after Chinese is made available, so the second
        // press speaks.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        click("试听")
        assertEquals("乡音广播测试，一切正常", shadowOf(tts).lastSpokenText)
        waitFor("status") { screenText().contains("语音：系统默认引擎 可用，支持中文") }

        click("音色")
        assertTrue(screenText().contains("引擎未提供音色列表（系统默认引擎）"))
        click("语音设置")
        assertTrue(screenText().contains("已打开系统语音设置"))
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity.application).nextStartedActivity.action)
    }
}
