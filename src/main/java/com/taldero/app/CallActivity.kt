package com.taldero.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class CallActivity : Activity() {
    /**
     * Main.immediate runs collectors started on the UI thread at once, without re-dispatching.
     * SupervisorJob keeps one failed child from cancelling the others. The scope lives until
     * onDestroy cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * projection holds the job that collects process.view; onResume starts it and onPause cancels
     * it. resumed mirrors the resume/pause state so permissionGate and onWindowFocusChanged only
     * act while the screen is in the foreground.
     */
    private var ticket: String? = null; private var resumed = false; private var projection: Job? = null
    /**
     * True while a permission request is outstanding, so permissionGate cannot start a second
     * request; onRequestPermissionsResult clears it.
     */
    private var requesting = false
    private var videoPanel: FrameLayout? = null; private var localVideo: SurfaceViewRenderer? = null; private var remoteVideo: SurfaceViewRenderer? = null
    /**
     * Bumped on every renderer build and every release. The first-frame callback captures the
     * value at build time and compares it on the UI thread, so a late callback from released
     * renderers never sets remoteFrameRendered.
     */
    private var videoGeneration = 0L
    internal var remoteFrameRendered = false; private set
    private var audioDialog: AlertDialog? = null
    private lateinit var status: TextView; private lateinit var mute: Button; private lateinit var camera: Button; private lateinit var audio: Button; private lateinit var audioError: TextView
    private val process get() = (application as TaldeRoApplication).calls
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * Detaches both renderers from process before releasing them, then drops the references so the
     * next video() call builds a fresh pair.
     */
    private fun releaseVideo() {
        videoGeneration++
        process.attachVideo(ticket, null, null)
        localVideo?.release(); remoteVideo?.release(); localVideo = null; remoteVideo = null; videoPanel?.removeAllViews()
    }

    /**
     * Called on every view emission. Renderers are built only once, for a video-mode call that is
     * videoReady and not ended. If videoContext returns null it returns early, and a later
     * emission retries the build.
     */
    internal fun video(state: CallProcess.View) {
        if (state.mode != "video" || !state.videoReady || state.phase == "ended") return
        if (localVideo == null) {
            val context = process.videoContext(ticket) ?: return
            videoGeneration++
            val generation = videoGeneration
            val remote = SurfaceViewRenderer(this).apply {
                contentDescription = "Vídeo de la otra persona"
                init(context, object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {
                        runOnUiThread {
                            // The renderer reports the first frame off the UI thread. This hop
                            // lets the generation and process.matches checks read current state
                            // before the flag is set.
                            if (generation == videoGeneration && process.matches(ticket)) remoteFrameRendered = true
                        }
                    }
                    override fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int) = Unit
                })
                setEnableHardwareScaler(true)
            }
            remoteVideo = remote
            val local = SurfaceViewRenderer(this).apply {
                init(context, null)
                setMirror(true)
                setEnableHardwareScaler(true)
            }
            localVideo = local
            // -1 means MATCH_PARENT, so the panel spans the width at a fixed 200dp height once
            // video starts.
            videoPanel!!.layoutParams = LinearLayout.LayoutParams(-1, dp(200))
            videoPanel!!.addView(remoteVideo, FrameLayout.LayoutParams(-1, -1))
            // El vídeo propio se dibuja sobre el de la otra persona.
            localVideo?.setZOrderMediaOverlay(true)
            // The local preview is a 88×64dp box pinned to the top end corner with 6dp margins,
            // added after the remote view so it stacks above it.
            videoPanel!!.addView(localVideo, FrameLayout.LayoutParams(dp(88), dp(64), Gravity.END or Gravity.TOP).apply { topMargin = dp(6); marginEnd = dp(6) })
        }
        // Attaching on every emission, not only after a build, re-links the renderers after each
        // state change.
        process.attachVideo(ticket, localVideo, remoteVideo)
        remoteVideo?.visibility = if (state.remoteCameraMuted) View.GONE else View.VISIBLE
        localVideo?.visibility = if (state.cameraMuted) View.GONE else View.VISIBLE
        // A hidden renderer is cleared so its last frame does not flash back when it becomes
        // visible again.
        if (state.remoteCameraMuted) remoteVideo?.clearImage()
        if (state.cameraMuted) localVideo?.clearImage()
    }

    override fun onCreate(saved: Bundle?) {
        super.onCreate(saved)
        ticket = intent.getStringExtra("ticket")
        // Leaves without building any views when the ticket is rejected, which is why onResume
        // checks that status is initialized.
        if (!process.matches(ticket)) { finish(); return }
        val root = NativeUi.panel(this)
        // The peer label is read once at creation and not refreshed by later emissions.
        root.addView(TextView(this).apply { text = process.view.value.peerLabel; textSize = 18f; setTextColor(NativeUi.TEXT_COLOR); setPadding(0, 0, 0, dp(8)) })
        status = TextView(this).apply { textSize = 22f; setTextColor(0xff89c2e7.toInt()); text = "Preparando sesión…" }
        root.addView(status)
        videoPanel = FrameLayout(this); root.addView(videoPanel)
        // Toggles from the current view value, so a tap flips whatever state the process reports
        // now.
        mute = Button(this).apply { text = "Silenciar micrófono"; setOnClickListener { if (process.matches(ticket)) process.mute(!process.view.value.muted) } }
        root.addView(mute)
        audio = Button(this).apply { text = "Audio"; contentDescription = "Elegir salida de audio, incluido altavoz"; setOnClickListener { chooseAudio() } }
        root.addView(audio)
        audioError = TextView(this).apply { textSize = 14f; setTextColor(0xffe6b8b8.toInt()); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        root.addView(audioError)
        camera = Button(this).apply { text = "Apagar cámara"; visibility = if (process.view.value.mode == "video") View.VISIBLE else View.GONE; setOnClickListener { process.muteCamera(this@CallActivity, ticket, !process.view.value.cameraMuted) } }
        root.addView(camera)
        root.addView(Button(this).apply { text = "Colgar"; setOnClickListener { process.end(ticket) } })
        root.addView(Button(this).apply { text = "Volver al chat"; setOnClickListener { finish() } })
        // The hang-up button is found by its text to get destructive styling, so renaming "Colgar"
        // in only one place loses that styling.
        for (i in 0 until root.childCount) (root.getChildAt(i) as? Button)?.let { NativeUi.styleButton(this, it, danger = it.text == "Colgar") }
        NativeUi.install(this, root)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val newTicket = intent.getStringExtra("ticket")
        // The same ticket keeps the running screen. A different ticket that still matches rebuilds
        // the whole activity; setIntent must come first so the recreated onCreate reads the new
        // extra.
        if (newTicket == ticket) return
        if (!process.matches(newTicket)) { finish(); return }
        setIntent(intent)
        recreate()
    }

    override fun onResume() {
        super.onResume(); resumed = true
        if (!::status.isInitialized) return
        // Any emission for another ticket closes the screen. An unknown phase falls through to
        // "Llamada finalizada", and the camera button is enabled only while connected.
        projection = scope.launch { process.view.collect { if (it.ticket != ticket) finish() else { status.text = when (it.phase) {"incoming" -> "Preparando sesión…"; "outgoing" -> "Llamando…"; "connecting" -> "Conectando…"; "connected" -> "Llamada en curso"; "reconnecting" -> "Reconectando…"; else -> "Llamada finalizada"}; camera.isEnabled = it.phase == "connected"; camera.text = if (it.cameraMuted) "Activar cámara" else "Apagar cámara"
            // Route switching is blocked while a change is pending or when no routes exist.
            audio.isEnabled = it.audioRoutes.available.isNotEmpty() && it.audioPending == null
            // Shows the label of the route whose id equals current; if current matches none of the
            // available routes, it shows "elegir salida".
            audio.text = if (it.audioPending != null) "Cambiando audio…" else "Audio: ${it.audioRoutes.available.firstOrNull { route -> route.id == it.audioRoutes.current }?.label ?: "elegir salida"}"
            audioError.text = it.audioError ?: ""; audioError.visibility = if (it.audioError == null) View.GONE else View.VISIBLE
            video(it); mute.isEnabled = it.phase == "connected"; mute.text = if (it.muted) "Activar micrófono" else "Silenciar micrófono" } } }
        // Keeps the screen on only for video calls; onPause clears the flag.
        if (process.view.value.mode == "video") window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        permissionGate()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // permissionGate needs window focus, so it runs again when focus returns, for example
        // after a dialog or the permission prompt closes.
        if (hasFocus && resumed) permissionGate()
    }

    private fun chooseAudio() {
        val state = process.view.value
        if (!process.matches(ticket) || state.audioPending != null || state.audioRoutes.available.isEmpty()) return
        val routes = state.audioRoutes.available
        audioDialog?.dismiss()
        // If the current route is not in the list, indexOfFirst gives -1 and no item starts
        // checked.
        audioDialog = AlertDialog.Builder(this).setTitle("Salida de audio")
            .setSingleChoiceItems(routes.map { it.label }.toTypedArray(), routes.indexOfFirst { it.id == state.audioRoutes.current }) { dialog, index ->
                process.requestAudioRoute(ticket, routes[index].id); dialog.dismiss(); audioDialog = null
            }.setNegativeButton("Cancelar", null).show()
    }

    private fun permissionGate() {
        // Every guard must pass, including confirmPresented returning true; otherwise nothing is
        // requested or armed.
        if (!resumed || requesting || !process.matches(ticket) || !hasWindowFocus() || !process.confirmPresented(this, ticket)) return
        val permissions = if (process.view.value.mode == "video") arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA) else arrayOf(Manifest.permission.RECORD_AUDIO)
        val missing = permissions.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Asks only for what is missing, for example just CAMERA when audio is already granted,
        // and waits for the result callback.
        if (missing.isNotEmpty()) { requesting = true; requestPermissions(missing.toTypedArray(), 1); return }
        process.armFromVisible(this, ticket!!)
    }
    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        requesting = false
        if (code == 1) {
            // An empty results array, as when the request is interrupted, has no denied entry, so
            // the gate simply runs again instead of ending the call.
            if (results.any { it != PackageManager.PERMISSION_GRANTED }) {
                process.end(ticket, "permission-denied")
                status.text = "Se necesitan los permisos de la llamada"
                return
            }
        }
        permissionGate()
    }
    override fun onPause() {
        // The dialog is dismissed and the collector cancelled before the video is released, so no
        // emission can rebuild renderers during the pause.
        audioDialog?.dismiss(); audioDialog = null
        resumed = false; projection?.cancel(); projection = null; releaseVideo()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onPause()
    }
    /**
     * Cancelling here stops any coroutine still running in the scope.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
