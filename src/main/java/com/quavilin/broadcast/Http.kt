/*
 * Lazily builds two shared OkHttp clients that differ only in connect and write timeouts. client
 * uses TIMEOUT_SEC (12 s) and attemptClient uses CONNECT_ATTEMPT_SEC (4 s); both use a 20 s read
 * timeout and retry on connection failure.
 */
package com.quavilin.broadcast

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/** 全局共享的 OkHttpClient（懒加载）。 */
object Http {
    /** 常规连接用：不设 callTimeout。 */
    val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(Defaults.TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(Defaults.READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(Defaults.TIMEOUT_SEC, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** 单次连接尝试：连接超时缩短，用于快速失败后及时切换链接。 */
    val attemptClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(Defaults.CONNECT_ATTEMPT_SEC, TimeUnit.SECONDS)
            .readTimeout(Defaults.READ_TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(Defaults.CONNECT_ATTEMPT_SEC, TimeUnit.SECONDS)
            .pingInterval(0, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

}
