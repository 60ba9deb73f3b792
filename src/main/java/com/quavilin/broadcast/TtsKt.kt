package com.quavilin.broadcast

/**
 * Same value as the initial pitch and speechRate in Tts.
 */
const val DEFAULT_TTS_PITCH = 0.85f   // 音调默认值
const val DEFAULT_TTS_RATE = 0.85f   // 语速默认值
