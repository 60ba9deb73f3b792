/*
 * Shared constants: the default server port, timeouts and intervals (seconds, or milliseconds for
 * RECONNECT_MS) and the protocol version.
 */
package com.quavilin.broadcast

/**
 * 全局默认值。
 */
object Defaults {
    const val PORT = 8899

    const val PING_SEC = 15L
    const val TIMEOUT_SEC = 12L        // 连接/写超时
    const val CONNECT_ATTEMPT_SEC = 4L // 单次连接尝试的连接/写超时
    const val READ_TIMEOUT_SEC = 20L   // 读超时
    const val RECONNECT_MS = 2000L
    const val STAT_SEC = 2L

    const val PROTOCOL_VERSION = 1

}
