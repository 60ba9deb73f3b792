package com.quavilin.broadcast

import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/**
 * The phone's speaker: Robolectric's AudioTrack drops 16-bit writes at once. This one takes as long as the
 * audio lasts, as a device does, and keeps what was played and at which rate (robolectric.properties).
 */
@Implements(AudioTrack::class)
class PlayedAudio : ShadowAudioTrack() {
    @RealObject lateinit var track: AudioTrack

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        if (data.copyOfRange(offset, offset + size).any { it != 0.toShort() })
            played += track.sampleRate to data.copyOfRange(offset, offset + size)
        Thread.sleep(size * 1000L / track.sampleRate)
        return size
    }

    companion object {
        /** Non-silent blocks, each with its sample rate. */
        val played = CopyOnWriteArrayList<Pair<Int, ShortArray>>()
    }
}
