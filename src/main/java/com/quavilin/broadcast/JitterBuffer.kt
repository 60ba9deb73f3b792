/*
 * A single lock guards a byte ring buffer. writeAt appends PCM and drops the oldest bytes when the
 * total would pass the cap. read hands out silence until the target fill is reached, then drains
 * real bytes and falls back to unprimed once an underrun empties the buffer. primed, underruns and
 * droppedBytes are volatile so they can be read without the lock.
 */
package com.quavilin.broadcast

import java.util.Arrays

/**
 * 抖动缓冲（PCM，16-bit 单声道）。
 *
 * 行为：
 *  - 缓冲量达到 目标(targetMs) 后开始输出（预热/重缓冲）；
 *  - 输出后若跑空（underrun），补静音并重新等满 目标 再恢复；
 *  - 缓冲量超过 上限(maxMs) 时丢弃最旧数据（落后过多保实时）。
 */
class JitterBuffer(
    private val targetMs: Int = 120,
    private val maxMs: Int = 400,
    private val sampleRate: Int = 16000,
) {
    /**
     * With the defaults this is 16000 * 2 / 1000 = 32 bytes per ms, so maxBytes = 12800 and
     * targetBytes = 3840.
     */
    private val bytesPerMs = sampleRate * 2 / 1000 // 16-bit mono
    private val maxBytes = maxMs * bytesPerMs
    private val targetBytes = targetMs * bytesPerMs

    // 环形缓冲：避免频繁分配数组，减少 GC 抖动。
    private var buf = ByteArray(maxBytes * 2)
    private var head = 0
    private var size = 0
    @Volatile var primed = false
        private set
    @Volatile var underruns = 0L
        private set
    @Volatile var droppedBytes = 0L
        private set
    private val lock = Any()

    fun getBufferedMs(): Int = synchronized(lock) { size / bytesPerMs }

    /** 追加一段PCM。 */
    fun write(data: ByteArray, len: Int) = writeAt(data, 0, len)

    /** 追加一段PCM（支持从共享读缓冲的偏移处直接入队，避免逐包 copyOf）。 */
    fun writeAt(src: ByteArray, off: Int, len: Int) {
        if (len <= 0) return
        synchronized(lock) {
            if (size + len > maxBytes) {
                // The drop is capped at size, so only already-buffered data is discarded. Example:
                // size 12000 plus len 1280 is 480 over maxBytes, so 480 bytes are dropped.
                val drop = (size + len - maxBytes).coerceAtMost(size)
                head = (head + drop) % buf.size
                size -= drop
                droppedBytes += drop.toLong()
            }
            // 需要扩容时重排为前缀布局（极少发生，保持正确即可）。
            if (size + len > buf.size) {
                // This is reached only when a single chunk is larger than the whole array; size
                // may then exceed maxBytes until later writes trim it.
                val nb = ByteArray(maxOf(buf.size * 2, size + len))
                val first = minOf(size, buf.size - head)
                System.arraycopy(buf, head, nb, 0, first)
                if (size > first) System.arraycopy(buf, 0, nb, first, size - first)
                buf = nb
                head = 0
            }
            // The write position is where the data ends, so it wraps around from head.
            val tail = (head + size) % buf.size
            val first = minOf(len, buf.size - tail)
            System.arraycopy(src, off, buf, tail, first)
            if (len > first) System.arraycopy(src, off + first, buf, 0, len - first)
            size += len
            if (!primed && size >= targetBytes) primed = true
        }
    }

    /** 取一段PCM；缓冲不足或未预热时以静音补齐 out，返回实际取出的字节数。 */
    fun read(out: ByteArray, off: Int, len: Int): Int {
        synchronized(lock) {
            // Before priming nothing is consumed, so the buffer keeps filling toward targetBytes.
            if (!primed) {
                Arrays.fill(out, off, off + len, 0)
                return 0
            }
            val n = minOf(len, size)
            if (n > 0) {
                val first = minOf(n, buf.size - head)
                System.arraycopy(buf, head, out, off, first)
                if (n > first) System.arraycopy(buf, 0, out, off + first, n - first)
                head = (head + n) % buf.size
                size -= n
            }
            // Because n is min(len, size), a short read always empties the buffer, so priming is
            // always cleared here.
            if (n < len) {
                // underrun：补静音，并要求重新预热到目标量
                Arrays.fill(out, off + n, off + len, 0)
                underruns++
                if (size == 0) primed = false
            }
            return n
        }
    }

    fun reset() {
        synchronized(lock) { head = 0; size = 0; primed = false }
    }

    fun clearStats() {
        droppedBytes = 0; underruns = 0
    }
}
