/*
 * Checks text notices and volume through the screen and peers. A notice typed on the sender
 * reaches a listener with its repeat count. An arriving notice is shown, put in the notification
 * and read aloud once per repeat. An admin's volume reaches a receiver as a fraction, and a
 * receiver applies a volume it is sent. The local slider and the media-volume button change the
 * player and the system stream.
 */
package com.quavilin.broadcast

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.speech.tts.TextToSpeech
import android.widget.SeekBar
import android.widget.Spinner
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 6 to 8: text notices, remote volume, local volume. */
class NoticeVolumeTest : AppTest() {
    @Test
    fun noticeFromTheScreenReachesListeners() {
        val listener = Peer("receiver", "听众")
        connect("发送端", TOKEN)
        type("通知内容", "下午三点开会")
        // Position 2 of items 1 to 5 is 3 repeats.
        find<Spinner>("重复次数").setSelection(2)
        click("发送")
        waitFor("notice at the peer") { listener.got("text") { it.getString("msg") == "下午三点开会" && it.getInt("repeat") == 3 } }
    }

    @Test
    fun arrivingNoticeIsShownNotifiedAndReadAloud() {
        // Chinese must be available before the engine is created on connect.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        connect("接收端")
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Init is completed by hand so the notice can be spoken.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        Peer("admin", "站长").send(JSONObject().put("t", "text").put("msg", "明天停水").put("repeat", 2))
        waitFor("notice on screen") { screenText().contains("收到通知：明天停水") }
        val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals("通知：明天停水", shadowOf(nm).allNotifications.single().extras.getString("android.text"))
        // repeat 2 means the notice is spoken twice.
        assertEquals(listOf("明天停水", "明天停水"), shadowOf(tts).spokenTextList)
    }

    @Test
    fun adminSetsReceiversVolume() {
        val listener = Peer("receiver", "听众")
        connect("管理端", TOKEN)
        // Progress 30 is sent as 0.3.
        find<SeekBar>("接收端音量").progress = 30
        click("设置接收端音量")
        waitFor("volume at the peer") { listener.got("set_vol") { it.getDouble("vol") == 0.3 } }
    }

    @Test
    fun receiverAppliesRemoteVolume() {
        connect("接收端")
        Peer("admin", "站长").send(JSONObject().put("t", "set_vol").put("vol", 0.4))
        // The volume is compared exactly; 0.4 from JSON becomes the Float 0.4f.
        waitFor("volume") { LinkService.player!!.volume == 0.4f }
    }

    @Test
    fun localVolumeAndMediaVolume() {
        connect("接收端")
        // Applied at once on the progress change, with no step: 150 gives 1.5.
        find<SeekBar>("本机音量").progress = 150
        assertEquals(1.5f, LinkService.player!!.volume)
        val am = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The stream is set low first so that reaching the maximum proves the button acted.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)
        click("媒体音量调到最大")
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }
}
