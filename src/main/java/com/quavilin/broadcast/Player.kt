/*
 * Plays mono 16-bit PCM through a streaming AudioTrack. The feed methods push samples into the
 * JitterBuffer, and an audio-priority thread pulls 20 ms blocks, scales them by volume and writes
 * them with blocking calls. The pump thread owns the track and stops and releases it once running
 * goes false. stop only clears the flag, waits and resets state. level and playing are written by
 * that thread for the UI.
 */
package com.quavilin.broadcast

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 音频输出：用 AudioTrack MODE_STREAM 把 JitterBuffer 中的 PCM 循环写入扬声器。
 *
 * 同时输出 [level]（0~1）给 UI 播放指示灯，并记录 [playing]（近期有帧）。
 */
class Player(private val context: Context) {

    @Volatile var volume: Float = 1.0f
    @Volatile var level: Float = 0f          // 近期峰值
        private set
    @Volatile var playing: Boolean = false   // 近期有帧
        private set
    @Volatile var lastError: String? = null
        private set

    val buffer = JitterBuffer()

    private var track: AudioTrack? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    private var sampleRate: Int = 16000

    /** 以指定采样率启动；已在同一采样率运行时不做任何事。 */
    fun start(rate: Int) {
        if (running.get()) {
            if (rate == sampleRate) return
            // A rate change stops the current track so a new one is built at the new rate.
            stop()
        }
        sampleRate = rate
        val minBuf = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // 缓冲取最小缓冲的 4 倍与 40ms 的较大值
        val bufBytes = maxOf(minBuf * 4, rate * 2 / 25)
        val t = try {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build())
                .setAudioFormat(AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build())
                .setBufferSizeInBytes(bufBytes)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
        } catch (e: Exception) {
            // On failure running stays false and no thread starts; the error is kept for the UI.
            lastError = "音频输出初始化失败: ${e.message}"
            return
        }
        track = t
        running.set(true)
        // Cleared before the thread starts so audio left from an earlier session is not played.
        buffer.reset()
        thread = Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
            pump(t)
        }, "xy-play").also { it.start() }
    }

    private fun pump(t: AudioTrack) {
        t.play()
        // At 16 000 Hz: 16 000 / 50 = 320 samples, times 2 = 640 bytes per block.
        val block = sampleRate / 50 * 2          // 20ms PCM 字节
        val outBuf = ByteArray(block)
        val shortBuf = ShortArray(block / 2)
        while (running.get()) {
            val n = buffer.read(outBuf, 0, block)
            // 应用音量 + 算峰值（UI 指示灯用）+ 转 short
            var peak = 0
            val vol = volume
            for (i in shortBuf.indices) {
                val lo = (outBuf[i * 2].toInt() and 0xFF)
                val hi = outBuf[i * 2 + 1].toInt()
                // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                // sign, e.g. bytes 0x00, 0xFF give -256.
                var s = ((hi shl 8) or lo).toShort()
                // The peak is taken before volume is applied, so level shows the incoming signal;
                // negating Short.MIN_VALUE yields the Int 32768, giving a level of 1.
                val a = if (s < 0) -s else s.toInt()
                if (a > peak) peak = a
                var v = (s * vol).toInt()
                // Clamping keeps volumes above 1 from wrapping around; e.g. 30000 at volume 1.5
                // becomes 32767.
                if (v > Short.MAX_VALUE) v = Short.MAX_VALUE.toInt()
                if (v < Short.MIN_VALUE) v = Short.MIN_VALUE.toInt()
                shortBuf[i] = v.toShort()
            }
            level = (peak / 32768f).coerceIn(0f, 1f)
            playing = n > 0
            t.write(shortBuf, 0, shortBuf.size, AudioTrack.WRITE_BLOCKING)
        }
        playing = false
        try { t.stop() } catch (_: Exception) {}
        try { t.release() } catch (_: Exception) {}
    }

    /** 8bit 无符号 PCM → 16bit 有符号，写入缓冲。 */
    fun feed8bit(data: ByteArray, off: Int, len: Int) {
        val out = ByteArray(len * 2)
        for (i in 0 until len) {
            val u = data[off + i].toInt() and 0xFF
            // Unsigned 8-bit audio centres at 128: 0 maps to -32768, 128 to 0 and 255 to 32512.
            val v = (u - 128) shl 8
            out[i * 2] = (v and 0xFF).toByte()
            out[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        buffer.write(out, out.size)
    }

    /** 直接送 16bit PCM（采样率需与 start 一致）。 */
    fun feed16bit(data: ByteArray, off: Int, len: Int) = buffer.writeAt(data, off, len)

    fun stop() {
        running.set(false)
        // Waits up to 600 ms for the pump to leave its loop and release the track.
        thread?.join(600)
        thread = null
        track = null
        buffer.reset()
        playing = false
        level = 0f
    }

    /** 设系统媒体音量到最大。 */
    fun maxSystemVolume() {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        } catch (_: Exception) {}
    }
}
