/*
 * Speaks Chinese announcements through one shared Android TextToSpeech instance. init builds the
 * engine once, and its callback either sets up the language or, if the default engine fails, shuts
 * it down and rebuilds with the first installed engine. applyLanguage marks the speaker ready,
 * applies rate and pitch, and replays the single text held in pending. speak only reaches the
 * engine once ready; before that it stores the text, replacing any earlier one. shutdown clears
 * every flag so a later init or speak starts again from scratch.
 */
package com.quavilin.broadcast

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

const val DEFAULT_TTS_PITCH = 0.85f   // 音调默认值
const val DEFAULT_TTS_RATE = 0.85f   // 语速默认值

/**
 * 中文语音播报。优先用系统默认语音引擎，不可用时改用已安装引擎中的第一个。
 * 初始化与朗读都捕获异常，不让异常抛出。
 */
object Tts {
    private var tts: TextToSpeech? = null
    /**
     * Set only at the end of a successful applyLanguage and cleared only by shutdown, so a failed
     * speak lowers available but leaves ready true.
     */
    @Volatile private var ready = false
    /**
     * Set before the engine is built, so a constructor that throws still blocks further init calls
     * until shutdown resets it.
     */
    private val inited = AtomicBoolean(false)
    @Volatile var available = false; private set
    @Volatile var statusText = "未初始化"; private set
    @Volatile var engineName = ""; private set

    // 语速/音调，默认 0.85
    val rateMin = 0.6f
    /**
     * setRate clamps to this range, so setRate(2.0f) stores 1.3; setPitch uses its own fixed
     * 0.6–1.4 range.
     */
    val rateMax = 1.3f
    @Volatile var speechRate: Float = DEFAULT_TTS_RATE; private set
    @Volatile var pitch: Float = DEFAULT_TTS_PITCH; private set
    fun setRate(v: Float) {
        speechRate = v.coerceIn(rateMin, rateMax)
        applyRateToEngine()
    }
    fun setPitch(v: Float) { pitch = v.coerceIn(0.6f, 1.4f); applyRateToEngine() }

    // 引擎就绪前暂存的待播文本
    private var pending: String? = null
    /**
     * Repeat count that goes with pending and is replayed along with it.
     */
    private var pendingRepeat = 1

    private fun applyRateToEngine() {
        // Before init or after shutdown tts is null, so nothing reaches the engine; the stored
        // values are applied later from applyLanguage.
        try { tts?.setSpeechRate(speechRate); tts?.setPitch(pitch) } catch (_: Throwable) { }
    }

    /** 只初始化一次；shutdown() 之后可再次初始化。 */
    fun init(context: Context) {
        if (!inited.compareAndSet(false, true)) return
        val app = context.applicationContext
        statusText = "正在初始化…"
        tts = try {
            TextToSpeech(app) { status -> onInitResult(app, status) }
        } catch (t: Throwable) {
            statusText = "语音引擎初始化异常：${t.message}"
            null
        }
    }

    private fun onInitResult(app: Context, status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            statusText = "系统默认语音引擎不可用，正在查找其它引擎…"
            tryPickEngine(app)
            return
        }
        applyLanguage(app, tts, "系统默认引擎")
    }

    // 系统默认引擎不可用——改用已安装引擎中的第一个
    private fun tryPickEngine(app: Context) {
        // Engines are read from the failed default instance, which is why the list is taken before
        // that instance is shut down.
        val engines = try { tts?.engines?.toList().orEmpty() } catch (_: Throwable) { emptyList() }
        if (engines.isEmpty()) {
            available = false
            statusText = "本机没有可用的语音引擎（装上任意语音引擎App即可，例如讯飞语记）"
            Link.log("TTS: 未发现任何语音引擎。若手机上确实装了引擎，请检查清单是否声明了 TTS_SERVICE 查询。")
            return
        }
        Link.log("TTS: 发现 ${engines.size} 个引擎：${engines.joinToString { it.name }}")
        // 先关掉旧实例，再用选中的引擎新建
        try { tts?.shutdown() } catch (_: Throwable) {}
        val pick = engines.first()
        val speech = try {
            // The callback reads the tts field rather than speech, and that field is set to the
            // new instance once the constructor returns.
            TextToSpeech(app, { status ->
                if (status == TextToSpeech.SUCCESS) applyLanguage(app, tts, pick.name)
                else { available = false; statusText = "语音引擎 ${pick.name} 初始化失败" }
            }, pick.name)
        } catch (t: Throwable) {
            available = false; statusText = "语音引擎 ${pick.name} 无法创建：${t.message}"
            return
        }
        tts = speech
    }

    // 设置语言（优先简体中文，否则系统默认语言），就绪后补播暂存的文本
    private fun applyLanguage(app: Context, t: TextToSpeech?, label: String) {
        val eng = t ?: run {
            available = false; statusText = "语音引擎对象为空"; return
        }
        engineName = label
        // -2 equals LANG_NOT_SUPPORTED, so if setLanguage throws, the code falls into the
        // unsupported branch and tries the device locale instead.
        var lang = -2
        try { lang = eng.setLanguage(Locale.SIMPLIFIED_CHINESE) } catch (_: Throwable) {}
        when (lang) {
            TextToSpeech.LANG_MISSING_DATA -> {
                available = false
                statusText = "$label 缺少中文语音数据包（需要下载语音数据）"
                Link.log("TTS: $label 缺中文语音数据")
                return
            }
            TextToSpeech.LANG_NOT_SUPPORTED -> {
                var u = -2
                try { u = eng.setLanguage(Locale.getDefault()) } catch (_: Throwable) {}
                // u also starts at -2, so an exception here counts as unsupported and the engine
                // is marked unavailable.
                if (u == TextToSpeech.LANG_NOT_SUPPORTED || u == TextToSpeech.LANG_MISSING_DATA) {
                    available = false
                    statusText = "$label 不支持中文，也没有可用的替代语言"
                    Link.log("TTS: $label 不支持中文")
                    return
                }
                available = true
                statusText = "$label 可用（但不支持中文，朗读可能不标准）"
            }
            else -> {
                available = true
                statusText = "$label 可用，支持中文"
            }
        }
        ready = true
        applyRateToEngine()
        Link.log("TTS: $statusText")
        val rs = "%.2f".format(speechRate); val ps = "%.2f".format(pitch)
        Link.log("TTS: 语速 $rs，音调 $ps")
        // 补播就绪前暂存的那条
        pending?.let { p ->
            val rep = pendingRepeat
            // Cleared before replaying so the stored text plays only once; speak sees ready as
            // true and goes straight to the engine.
            pending = null
            speak(app, p, rep)
        }
    }

    /**
     * 把当前引擎的音色（有中文音色时只列中文）写入运行日志，返回中文音色情况的提示。
     */
    fun listVoices(): String {
        val t = tts ?: return "未初始化，无法列出音色"
        val all = try { t.voices?.toList().orEmpty() } catch (_: Throwable) { emptyList() }
        if (all.isEmpty()) {
            return "引擎未提供音色列表（$engineName）"
        }
        // Matches both the three-letter code "zho" and two-letter codes such as "zh".
        val cn = all.filter { v ->
            (v.locale?.language ?: "").equals("zho", true) ||
            (v.locale?.language ?: "").startsWith("zh")
        }
        Link.log("TTS 音色：引擎 $engineName 共 ${all.size} 个，中文 ${cn.size} 个")
        // 有中文音色就只列中文，否则列全部；最多列 20 个
        val show = if (cn.isNotEmpty()) cn else all
        for (v in show.take(20)) {
            // The flag is negated, so 网络=true means the voice does not need a network connection.
            Link.log("  · ${v.name}  [${v.locale}]  网络=${!v.isNetworkConnectionRequired}")
        }
        if (show.size > 20) Link.log("  …还有 ${show.size - 20} 个未列出")
        return if (cn.isEmpty()) "引擎没提供中文音色（共 ${all.size} 个），朗读会用默认音色" else "引擎有 ${cn.size} 个中文音色，详见运行日志"
    }

    fun speak(context: Context, text: String, repeat: Int = 1) {
        if (text.isBlank()) return
        init(context)
        if (!ready) {
            // 还没就绪——暂存这条，等 applyLanguage 完成后补播
            pending = text; pendingRepeat = repeat
            Link.log("TTS 尚未就绪（$statusText），已暂存本条通知，就绪后补播")
            return
        }
        val eng = tts ?: return
        // Out-of-range counts are clamped, so 0 plays once and 9 plays five times.
        val times = repeat.coerceIn(1, 5)
        // 首遍：引擎正在朗读就排队，否则清空队列；其余几遍都排队（QUEUE_ADD）
        val firstMode = if (eng.isSpeaking) TextToSpeech.QUEUE_ADD else TextToSpeech.QUEUE_FLUSH
        var ok = 0
        repeat(times) { i ->
            val mode = if (i == 0) firstMode else TextToSpeech.QUEUE_ADD
            var r = -1
            try {
                // The id combines the pass number and the current time, for example "xy-2-…" for
                // the second pass.
                r = eng.speak(text, mode, null, "xy-${i + 1}-${System.currentTimeMillis()}")
            } catch (_: Throwable) {}
            if (r == TextToSpeech.SUCCESS) ok++
        }
        // Failure is reported only when every pass failed; a single successful pass counts as
        // success.
        if (ok == 0) {
            available = false
            statusText = "调用朗读失败，请检查语音引擎"
            Link.log("TTS: speak() 返回失败")
        } else {
            // The text is cut to 20 characters and "…" is added even when the text is shorter.
            Link.log("TTS: 已朗读「${text.take(20)}…」x$times")
        }
    }

    /** 手动测试：现在播报一段样例语音，返回提示 */
    fun selfTest(context: Context): String {
        init(context)
        // Unlike speak, nothing is stored when not ready; the status text is returned instead.
        return if (!ready) "当前不可用：$statusText"
        else { speak(context, "乡音广播测试，一切正常", 1); "正在朗读测试语音（引擎：$engineName）" }
    }

    fun stop() {
        try { tts?.stop() } catch (_: Throwable) {}
        // Dropping pending keeps a stopped announcement from being replayed once the engine
        // becomes ready.
        pending = null
    }
    fun shutdown() {
        try { tts?.shutdown() } catch (_: Throwable) {}
        // Resetting inited lets the next init or speak build a fresh engine.
        tts = null; ready = false; inited.set(false)
    }

    /** 打开系统的语音输出设置，打不开就打开无障碍设置 */
    fun openSettings(context: Context): Boolean {
        val intents = listOf(
            Intent("com.android.settings.TTS_SETTINGS"),
            Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
        )
        for (i in intents) {
            try {
                // NEW_TASK allows starting from a non-activity context; on failure the next intent
                // is tried, and false means neither screen opened.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i); return true
            } catch (_: Throwable) { /* 打不开就试下一个 */ }
        }
        return false
    }
}
