package com.quavilin.broadcast

import okio.ByteString

private const val CONNECT_STUCK_MS = 10_000L

private fun ByteString.asByteArrayRange(from: Int, len: Int): ByteArray {
    val a = ByteArray(len)
    substring(from, from + len).copyInto(0, a, 0, len)
    return a
}
