/*
 * Plain JUnit checks of Link's address rules and of JitterBuffer, with no activity or server. They
 * cover address normalization, how failures move between the primary and backup targets, and the
 * buffer's priming, underrun and oldest-first drop at its cap. The byte counts fit 32 bytes per
 * ms, e.g. 3000 bytes reported as 93 ms.
 */
package com.quavilin.broadcast

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that connecting and listening rest on: address, primary/backup, jitter buffer. */
class RulesTest {
    @After
    fun restore() { Link.host = ""; Link.host2 = ""; Link.usingBackup = false; Link.primaryFails = 0; Link.backupsSinceProbe = 0 }

    @Test
    fun normalizeBase() {
        // With no port, 8899 is added. ws becomes http and wss becomes https with 443. A
        // full-width colon is read as a port separator. Blank input, a scheme alone, or an inner
        // space gives null.
        assertEquals("http://example.com:8899", Link.normalizeBase(" example.com "))
        assertEquals("http://example.com:80", Link.normalizeBase("http://example.com:80"))
        assertEquals("http://example.com:9000", Link.normalizeBase("ws://example.com:9000"))
        assertEquals("https://example.com:443", Link.normalizeBase("wss://example.com"))
        assertEquals("http://example.com:7000", Link.normalizeBase("example.com：7000"))
        assertNull(Link.normalizeBase("  "))
        assertNull(Link.normalizeBase("http://"))
        assertNull(Link.normalizeBase("exa mple"))
    }

    @Test
    fun failuresAlternatePrimaryAndBackup() {
        Link.host = "primary"
        // With no backup, a failure stays on the primary and counts it.
        Link.nextTargetAfterFailure()
        assertEquals("primary", Link.activeHost)
        assertEquals(1, Link.primaryFails)

        Link.host2 = "backup"
        // With a backup, failures go primary, backup, primary, backup. A return to the primary
        // counts a fail and a probe.
        Link.nextTargetAfterFailure()
        assertEquals("backup", Link.activeHost)
        Link.nextTargetAfterFailure()
        assertEquals("primary", Link.activeHost)
        assertEquals(2, Link.primaryFails)
        assertEquals(1, Link.backupsSinceProbe)
        Link.nextTargetAfterFailure()
        // Connecting keeps the current target and clears both counters.
        Link.onConnected()
        assertEquals("backup", Link.activeHost)
        assertEquals(0, Link.primaryFails)
        assertEquals(0, Link.backupsSinceProbe)
    }

    @Test
    fun jitterBufferPrimesBeforePlaying() {
        val b = JitterBuffer()
        val out = ByteArray(640) { 9 }
        b.write(ByteArray(3000) { 1 }, 3000)
        // 3000 bytes are not enough to prime, so the read returns 0 and fills the output with
        // silence.
        assertEquals(0, b.read(out, 0, 640))
        assertTrue(out.all { it == 0.toByte() })
        assertEquals(93, b.getBufferedMs())
        b.write(ByteArray(840) { 1 }, 840)
        // With 3840 bytes (120 ms) held, the buffer is primed and returns real data.
        assertEquals(640, b.read(out, 0, 640))
        assertTrue(out.all { it == 1.toByte() })
    }

    @Test
    fun jitterBufferUnderrunNeedsPrimingAgain() {
        val b = JitterBuffer()
        b.write(ByteArray(3840) { 1 }, 3840)
        val out = ByteArray(4000)
        // Asking for 4000 bytes with 3840 held returns 3840, pads the rest with zeros, counts one
        // underrun and unprimes the buffer.
        assertEquals(3840, b.read(out, 0, 4000))
        assertEquals(0.toByte(), out[3999])
        assertEquals(1L, b.underruns)
        assertFalse(b.primed)
        b.write(ByteArray(640) { 1 }, 640)
        // After an underrun, 640 bytes are not enough; the buffer must prime again.
        assertEquals(0, b.read(out, 0, 640))
    }

    @Test
    fun jitterBufferDropsOldestPastMax() {
        val b = JitterBuffer()
        // 12800 bytes is 400 ms, the cap; writing 640 more drops the 640 oldest bytes.
        b.write(ByteArray(12800) { 1 }, 12800)
        b.write(ByteArray(640) { 2 }, 640)
        assertEquals(640L, b.droppedBytes)
        assertEquals(400, b.getBufferedMs())
        val out = ByteArray(12800)
        assertEquals(12800, b.read(out, 0, 12800))
        // The newest bytes sit at the end and the oldest kept bytes at the start.
        assertArrayEquals(ByteArray(640) { 2 }, out.copyOfRange(12160, 12800))
        assertEquals(1.toByte(), out[0])
    }
}
