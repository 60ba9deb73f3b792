/*
 * Builds the app's only screen in code as one vertical column inside a ScrollView, and ties each
 * control to the shared Link settings and to the running LinkService. Typed fields reach Link only
 * through applyFields, which runs before the service starts and before an update check, so typing
 * alone changes nothing. Actions that need a connection go through LinkService.socket and are
 * skipped, logged or kept in Link.pendingTalk when it is null. Link events arrive in onLinkEvent
 * and are applied on the UI thread. A self-reposting runnable redraws the link statistics only
 * while the activity is resumed. Controls appear on screen in the order they are created, because
 * every helper appends them to root.
 */
package com.quavilin.broadcast

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * 主界面（唯一的界面）：连接设置、发言、文本通知、音量、音质、链路状态、语音设置与检查更新。
 * R 里没有布局与控件 id，控件都在代码里建。Link 的事件来自 OkHttp 线程，一律切回 UI 线程再改控件。
 */
class MainActivity : Activity(), Link.Listener {

    /**
     * Main-thread handler that runs the refresh loop; onResume posts to it and onPause removes
     * from it, so the loop runs only while the screen is visible.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Every helper calls root.addView, so root must be assigned before the first label, edit or
     * button call.
     */
    private lateinit var root: LinearLayout
    private lateinit var statusView: TextView
    private lateinit var hostEdit: EditText
    private lateinit var host2Edit: EditText
    private lateinit var codeEdit: EditText
    private lateinit var nameEdit: EditText
    private lateinit var tokenEdit: EditText
    private lateinit var urgentBox: CheckBox
    private lateinit var speakingView: TextView
    private lateinit var noticeView: TextView
    private lateinit var statsView: TextView
    private lateinit var ttsView: TextView
    private lateinit var logView: TextView
    /**
     * Newest-first log lines, capped at 100 in onLinkEvent; only touched on the UI thread.
     */
    private val logLines = ArrayDeque<String>()
    /**
     * Holds the picked role locally. It is written to Link.role only in applyFields, so a role
     * picked while connected takes effect at the next 启动 or 检查更新.
     */
    private var role = Link.role

    // 每 Defaults.STAT_SEC 秒刷新一次链路状态
    private val refresh = object : Runnable {
        // Each run reposts itself, so the single post in onResume starts a loop that only
        // removeCallbacks in onPause ends; a second post would start a second loop.
        override fun run() {
            showStats()
            ui.postDelayed(this, Defaults.STAT_SEC * 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 24) }
        // The ScrollView's one child is root, which lets the long column scroll.
        setContentView(ScrollView(this).apply { addView(root) })

        label("${getString(R.string.app_name)} 版本 ${Update.currentVersionName(this)}")
        // Left empty here; showStatus fills it at the end of onCreate and again on each state
        // event.
        statusView = label()
        // The fields start from the current Link values, so the last settings reappear on screen.
        hostEdit = edit("服务器地址", Link.host)
        host2Edit = edit("备用地址（局域网，可不填）", Link.host2)
        codeEdit = edit("频道号", Link.code)
        nameEdit = edit("名称", Link.name)
        // The password input type masks the token as it is typed.
        tokenEdit = edit("口令", Link.token, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        // Each pair is a role value and its on-screen label. Picking a label stores the value in
        // role, not in Link.
        radios(listOf("receiver" to "接收端", "speaker" to "发送端", "admin" to "管理端", "monitor" to "监看端"), role) { role = it }
        // 启动 calls applyFields before LinkService.start, so the service sees the typed fields. 停止
        // needs no fields.
        row().let { r ->
            button("启动", r) { applyFields(); LinkService.start(this) }
            button("停止", r) { LinkService.stop(this) }
        }

        // 发言：开关打开即申请话筒，紧急时以优先级 1 申请
        row().let { r ->
            r.addView(Switch(this).apply {
                text = "发言"
                // The listener reads urgentBox, which is assigned a few lines below; this is fine
                // because the listener runs only when the user toggles the switch, after onCreate
                // has finished.
                setOnCheckedChangeListener { _, on ->
                    val s = LinkService.socket
                    when {
                        s == null -> Link.pendingTalk = on   // 服务还没启动：连上后由 welcome 申请
                        // The urgent box is read only when the talk starts, so ticking it during a
                        // talk does not raise that talk's priority.
                        on -> s.startTalk(if (urgentBox.isChecked) 1 else 0)
                        else -> s.stopTalk()
                    }
                }
            })
            urgentBox = CheckBox(this).apply { text = "紧急"; r.addView(this) }
        }
        speakingView = label()

        // 文本通知
        val msgEdit = edit("通知内容", "")
        // The items are the Ints 1 to 5, which makes the selectedItem cast to Int below valid. For
        // example, position 2 sends 3 repeats.
        val repeatSpin = Spinner(this).apply {
            contentDescription = "重复次数"
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_item, (1..5).toList())
        }
        row().let { r ->
            r.addView(repeatSpin)
            button("发送", r) {
                val msg = msgEdit.text.toString().trim()
                // Text that is empty after trimming sends nothing and logs nothing. With no
                // socket, the safe call yields null and the elvis writes the log line.
                if (msg.isNotEmpty()) LinkService.socket?.sendTextMessage(msg, repeatSpin.selectedItem as Int)
                    ?: Link.log("未连接，通知没有发出")
            }
        }
        noticeView = label()

        // 音量：接收端音量（管理端遥控）与本机播放增益
        val remoteSeek = seek("接收端音量", 100, 100, null)
        // Progress becomes a fraction: 30 is sent as 0.3 and 100 as 1.0.
        button("设置接收端音量") { LinkService.socket?.setRemoteVolume(remoteSeek.progress / 100.0) }
        // Range 0 to 200, starting at 100. The tests expect 150 to give a player volume of 1.5, so
        // 100 means unchanged gain.
        seek("本机音量", 200, 100, VolumeSeekBarListener())
        // Uses the service's player if there is one, otherwise a new Player on the application
        // context, so the button also works when nothing is running.
        button("媒体音量调到最大") { (LinkService.player ?: Player(applicationContext)).maxSystemVolume() }

        // 音质
        radios(listOf("hi" to "高音质", "lo" to "省流量"), Link.profile) {
            // The profile is stored even when offline. The server is told only if a socket exists.
            Link.profile = it
            LinkService.socket?.setQuality(it)
        }

        // Filled by showStats on each refresh tick.
        statsView = label()

        // 语音播报：语速、音调、试听、音色、系统设置
        seek("语速", ((Tts.rateMax - Tts.rateMin) * 100).roundToInt(),
            ((DEFAULT_TTS_RATE - Tts.rateMin) * 100).roundToInt(), onSeek { Tts.setRate(Tts.rateMin + it / 100f) })
        // Both sliders use hundredths above a minimum. Rate = rateMin + progress/100, with
        // (rateMax − rateMin)·100 steps. Pitch = 0.6 + progress/100, so the maximum of 80 gives
        // 1.4. Each start position is its default mapped back the same way. Changes apply on every
        // progress change.
        seek("音调", 80, ((DEFAULT_TTS_PITCH - 0.6f) * 100).roundToInt(), onSeek { Tts.setPitch(0.6f + it / 100f) })
        // The three buttons put the text returned by the Tts calls into the log view, not into a
        // dialog.
        row().let { r ->
            button("试听", r) { Link.log(Tts.selfTest(this)) }
            button("音色", r) { Link.log(Tts.listVoices()) }
            button("语音设置", r) { Link.log(if (Tts.openSettings(this)) "已打开系统语音设置" else "打不开系统语音设置") }
        }
        ttsView = label()

        // applyFields runs first so Link holds the typed fields when the check runs.
        button("检查更新") {
            applyFields()
            Update.check(this, object : Update.Callback {
                override fun onResult(msg: String, hasUpdate: Boolean, info: Update.Info?) {
                    // The dialog always has a close button. The update button is added only when
                    // hasUpdate is true and info is non-null.
                    val d = AlertDialog.Builder(this@MainActivity).setTitle("检查更新").setMessage(msg)
                        .setNegativeButton("关闭", null)
                    if (hasUpdate && info != null)
                        d.setPositiveButton("立即更新") { _, _ -> Update.downloadAndInstall(this@MainActivity, info) }
                    d.show()
                }
            })
        }
        logView = label()

        // Registered only after every view exists, because onLinkEvent writes into them; onDestroy
        // removes it.
        Link.addListener(this)
        showStatus()
        // Asked on each onCreate; only the permissions not yet granted are requested.
        askPermissions()
    }

    /**
     * Starts the refresh at once, not after a delay, so the statistics are current as soon as the
     * screen shows.
     */
    override fun onResume() { super.onResume(); ui.post(refresh) }
    override fun onPause() { ui.removeCallbacks(refresh); super.onPause() }
    override fun onDestroy() { Link.removeListener(this); super.onDestroy() }

    override fun onLinkEvent(what: Int, text: String) {
        runOnUiThread {
            when (what) {
                Link.EV_STATE -> showStatus()
                // The new line goes first; past 100 lines the oldest is dropped. The whole view
                // text is rebuilt each time.
                Link.EV_LOG -> { logLines.addFirst(text); if (logLines.size > 100) logLines.removeLast()
                    logView.text = logLines.joinToString("\n") }
                // Other event codes are ignored here.
                Link.EV_TEXT -> noticeView.text = "收到通知：$text"
            }
        }
    }

    /**
     * Copies all five fields, trimmed, plus the picked role into Link. Empty fields are stored as
     * empty strings.
     */
    private fun applyFields() {
        Link.host = hostEdit.text.toString().trim()
        Link.host2 = host2Edit.text.toString().trim()
        Link.code = codeEdit.text.toString().trim()
        Link.name = nameEdit.text.toString().trim()
        Link.token = tokenEdit.text.toString().trim()
        Link.role = role
    }

    private fun showStatus() {
        // The error is added in full-width parentheses only when non-empty, e.g.
        // "状态：已停止（NO_TOKEN…".
        statusView.text = "状态：${Link.statusText}" + if (Link.lastError.isNotEmpty()) "（${Link.lastError}）" else ""
    }

    private fun showStats() {
        // With no socket or player, every count shows 0 and playback shows as stopped, so the line
        // still renders before connecting.
        val s = LinkService.socket
        val b = LinkService.player?.buffer
        statsView.text = "往返 ${Link.rttMs} ms · 收 ${s?.rxFrames ?: 0} 帧 · 丢 ${s?.rxLost ?: 0} · 发 ${s?.txFrames ?: 0} 帧\n" +
            "缓冲 ${b?.getBufferedMs() ?: 0} ms · 欠载 ${b?.underruns ?: 0} · ${if (LinkService.player?.playing == true) "播放中" else "未播放"}\n" +
            "重连 ${Link.reconnects} 次 · 在线接收端 ${Link.peerRecv} · 服务端版本 ${Link.serverVersion}"
        speakingView.text = "正在讲话：${Link.speakingName ?: "无"}"
        ttsView.text = "语音：${Tts.statusText}"
    }

    private fun askPermissions() {
        val want = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // POST_NOTIFICATIONS exists as a runtime permission only from API 33; RECORD_AUDIO is
        // always wanted.
        if (Build.VERSION.SDK_INT >= 33) want += Manifest.permission.POST_NOTIFICATIONS
        val missing = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Request code 1 covers only the missing ones. With none missing, no dialog appears.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    // ── 建控件的小工具 ──
    private fun label(text: String = "") = TextView(this).apply { this.text = text; root.addView(this) }

    /**
     * The hint doubles as the label, which is also how the tests find each field.
     */
    private fun edit(hint: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT) = EditText(this).apply {
        this.hint = hint; inputType = type; setText(value); root.addView(this)
    }

    private fun row() = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; root.addView(this) }

    /**
     * Adds to root unless a row is given, which places buttons side by side.
     */
    private fun button(text: String, parent: LinearLayout = root, click: () -> Unit) = Button(this).apply {
        this.text = text; setOnClickListener { click() }; parent.addView(this)
    }

    /**
     * Each item is a value and its label. A button is added to the group before check, because the
     * RadioGroup gives it its id when it is added. The listener is set after check, so the
     * preselected button does not call pick during setup.
     */
    private fun radios(items: List<Pair<String, String>>, selected: String, pick: (String) -> Unit) {
        val g = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL; root.addView(this) }
        for ((value, text) in items) {
            val b = RadioButton(this).apply { this.text = text }
            g.addView(b)
            if (value == selected) g.check(b.id)
            b.setOnCheckedChangeListener { _, checked -> if (checked) pick(value) }
        }
    }

    /**
     * Places a label above the bar and sets the content description to the same text, which is how
     * the tests find the slider.
     */
    private fun seek(desc: String, max: Int, progress: Int, l: SeekBar.OnSeekBarChangeListener?): SeekBar {
        label(desc)
        return SeekBar(this).apply {
            contentDescription = desc; this.max = max; this.progress = progress
            setOnSeekBarChangeListener(l); root.addView(this)
        }
    }

    /**
     * Fires on every progress change, including ones set from code, because fromUser is ignored;
     * the tests set progress directly and rely on this.
     */
    private fun onSeek(change: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = change(progress)
        override fun onStartTrackingTouch(seekBar: SeekBar?) {}
        override fun onStopTrackingTouch(seekBar: SeekBar?) {}
    }
}
