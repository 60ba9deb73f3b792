/*
 * Captures microphone audio on an urgent-audio thread and hands each frame of frameMs milliseconds
 * to the onFrame callback. Each frame is prefixed with a 4-byte header holding a 16-bit sequence
 * number. start picks the voice-communication source and falls back to the plain microphone if
 * that does not initialize. Any setup failure leaves running false and records lastError. stop
 * clears the flag, stops the recorder, waits for the thread and releases the recorder.
 */
package com.quavilin.broadcast

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 麦克风录音：VOICE_COMMUNICATION 音源（初始化失败时回退 MIC），单声道 16bit PCM。
 *
 * 每帧：[0x58,0x10, seq 高字节, seq 低字节] + 小端 16bit PCM。
 * 通过 [onFrame] 回调（运行在录音线程），由调用方决定是否发送。
 * 同时维护 [level]（近期峰值归一化，0~1），供 UI 录音指示灯使用。
 */
class Recorder {

    companion object { const val PROTOCOL_VERSION = 1 }

    @Volatile var level: Float = 0f          // 近期峰值（UI 指示灯）
        private set
    @Volatile var lastError: String? = null  // 最近一次录音启动错误
        private set

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    private var seq = 0
    private var sampleRate = 16000
    private var frameBytes = 640  // 16000*2*20ms

    val isRunning: Boolean get() = running.get()

    fun start(rate: Int, frameMs: Int, onFrame: (ByteArray, Int) -> Unit) {
        // A second start while recording is ignored, keeping the first callback and rate.
        if (running.get()) return
        sampleRate = rate
        frameBytes = rate * 2 * frameMs / 1000     // 16kHz、20ms → 640 字节
        val minBuf = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // A non-positive size is an error code from getMinBufferSize, meaning the rate or format
        // is unsupported.
        if (minBuf <= 0) {
            lastError = "当前设备不支持 ${rate}Hz 录音（错误码 $minBuf）"
            return
        }
        // AudioRecord 缓冲取 minBuf 与「4 帧」的较大值：既不低于系统最低要求，也只多攒几帧。
        val bufBytes = maxOf(minBuf, frameBytes * 4)
        var ar: AudioRecord? = null
        try {
            ar = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufBytes)
        } catch (e: Exception) {
            lastError = "录音初始化失败: ${e.message}"
            return
        }
        // An instance that did not reach STATE_INITIALIZED is released before retrying with MIC.
        if (ar == null || ar.state != AudioRecord.STATE_INITIALIZED) {
            try { ar?.release() } catch (_: Exception) {}
            try {
                ar = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufBytes)
            } catch (e: Exception) { lastError = "录音初始化失败(回退 MIC): ${e.message}"; return }
            if (ar.state != AudioRecord.STATE_INITIALIZED) {
                lastError = "录音设备无法初始化，可能被其他应用占用"
                try{ ar.release() }catch(_:Exception){}
                return
            }
        }
        record = ar
        running.set(true)
        // Each session numbers its frames from 0.
        seq = 0
        ar.startRecording()
        thread = Thread({
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO)
            val buf = ByteArray(frameBytes)
            // pkt is reused for every frame, so onFrame must use or copy the bytes before it
            // returns.
            val pkt = ByteArray(frameBytes + 4)
            while (running.get()) {
                val n = record?.read(buf, 0, frameBytes) ?: break
                if (n <= 0) continue
                pkt[0] = 0x58; pkt[1] = 0x10
                pkt[2] = ((seq shr 8) and 0xFF).toByte(); pkt[3] = (seq and 0xFF).toByte()
                System.arraycopy(buf, 0, pkt, 4, n)
                // Wraps from 65535 back to 0, fitting the two header bytes.
                seq = (seq + 1) and 0xFFFF
                // 峰值（16bit PCM，小端逐采样有符号）
                var peak = 0
                var i = 0
                // Stepping by two with i < n - 1 ignores a trailing odd byte.
                while (i < n - 1) {
                    val lo = buf[i].toInt() and 0xFF
                    val hi = buf[i + 1].toInt()
                    var s = ((hi shl 8) or lo).toShort().toInt()
                    if (s < 0) s = -s
                    if (s > peak) peak = s
                    i += 2
                }
                level = (peak / 32768f).coerceIn(0f, 1f)
                onFrame(pkt, n + 4)
            }
        }, "xy-record").also { it.start() }
    }

    fun stop() {
        running.set(false)
        // Stopping the recorder before the join lets a blocked read return, so the loop can see
        // that running is false.
        try { record?.stop() } catch (_: Exception) {}
        thread?.join(500)
        thread = null
        try { record?.release() } catch (_: Exception) {}
        record = null
        level = 0f
    }
}
