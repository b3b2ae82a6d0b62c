/*
 * Wraps a WebRTC peer connection for one voice call with optional camera video, and keeps the
 * camera mute state of both sides in step over a data channel. A caller runs offer, then
 * remoteAnswer, while a callee runs answer; both feed trickled candidates through candidate and
 * end with close. Library callbacks arrive on WebRTC threads and are posted to the main looper
 * through dispatch, which drops them once close has run. SDP steps are suspend functions backed by
 * CompletableDeferreds held in pending, so that close can fail any coroutine still waiting. Each
 * instance serves one call only, since prepare refuses to run twice.
 */
package com.taldero.calls

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.IceCandidateErrorEvent
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Callbacks reach the owner on the main thread: event gets connection state names or "failed",
 * localCandidate gets candidate JSON, videoState gets (local muted, remote muted), and iceError
 * gets ICE error codes.
 */
class NativeCallMedia(
    private val context: Context,
    private val event: (String) -> Unit,
    private val localCandidate: (JSONObject) -> Unit,
    private val video: Boolean = false,
    private val videoState: (Boolean, Boolean) -> Unit = { _, _ -> },
    private val iceError: (Int) -> Unit = {},
) {
    // No-op base observer, so the SDP helpers override only the success and failure pair they wait
    // on.
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(message: String) {}
        override fun onSetFailure(message: String) {}
    }

    // Once set, dispatch drops callbacks, operation refuses new SDP steps, and the public setters
    // return early.
    private val closed = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val egl = EglBase.create()
    // Starts muted when video is off, so an audio-only call reports the local camera as muted.
    private var cameraMuted = !video
    private val cameraState = MediaCameraState(!video)

    // Property initializers run in declaration order, so this block sits here to initialize the
    // SDK before device and factory are built.
    init {
        initializeSdk(context.applicationContext)
    }

    private val device = JavaAudioDeviceModule.builder(context.applicationContext)
        .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
        .createAudioDeviceModule()

    private val factory = PeerConnectionFactory.builder()
        .setAudioDeviceModule(device)
        .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
        .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
        .createPeerConnectionFactory()

    private var peer: PeerConnection? = null
    private var source: AudioSource? = null
    private var track: AudioTrack? = null
    private var camera: CameraVideoCapturer? = null
    private var texture: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var localVideo: VideoTrack? = null
    private var remoteVideo: VideoTrack? = null
    private var localSink: VideoSink? = null
    private var remoteSink: VideoSink? = null
    // Deferreds of SDP steps still in flight, guarded by their own monitor; close drains this set
    // and completes each entry exceptionally.
    private val pending = HashSet<CompletableDeferred<*>>()

    // Data channel that carries the camera mute state between peers.
    private var channel: DataChannel? = null

    val eglContext: EglBase.Context get() = egl.eglBaseContext

    companion object {
        private var initialized = false
        @Synchronized private fun initializeSdk(context: Context) {
            if (initialized) return
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
            )
            initialized = true
        }
    }

    // Both onAddTrack and onTrack can deliver the same track, so the identity check turns the
    // second delivery into a no-op. Otherwise the sink moves off the old track and onto the new
    // one, unless the remote side has muted its camera.
    private fun receiveVideo(track: VideoTrack) {
        if (remoteVideo === track) return
        remoteSink?.let { remoteVideo?.removeSink(it) }
        remoteVideo = track
        if (!cameraState.remoteMuted) remoteSink?.let { track.addSink(it) }
        publishVideo()
    }

    // Detaches both sinks before storing the new ones; passing null for either simply leaves that
    // side unrendered.
    fun attachVideo(local: VideoSink?, remote: VideoSink?) {
        if (closed.get()) return
        localSink?.let { localVideo?.removeSink(it) }
        remoteSink?.let { remoteVideo?.removeSink(it) }
        localSink = local
        remoteSink = remote
        local?.let { localVideo?.addSink(it) }
        if (!cameraState.remoteMuted) remoteSink?.let { remoteVideo?.addSink(it) }
    }

    // stopCapture can throw InterruptedException. The enabled flag brackets capture: the track is
    // disabled before capture stops and enabled only after capture restarts. For example, with
    // video on and the camera live, muteCamera(true) disables the track, stops capture, records
    // true, sends the new state and publishes (true, remote).
    @Throws(InterruptedException::class)
    fun muteCamera(muted: Boolean) {
        if (closed.get() || !video || cameraMuted == muted) return
        if (muted) {
            localVideo?.setEnabled(false)
            camera?.stopCapture()
        } else {
            camera?.startCapture(640, 480, 24)
            localVideo?.setEnabled(true)
        }
        cameraMuted = muted
        cameraState.local(muted)
        sendCamera()
        publishVideo()
    }

    private fun publishVideo() {
        videoState(cameraMuted, cameraState.remoteMuted)
    }

    // Sending is skipped while the channel is missing or not yet open; onStateChange calls this
    // again when the channel opens, so the peer still gets the current state.
    private fun sendCamera() {
        channel
            ?.takeIf { it.state() == DataChannel.State.OPEN }
            ?.send(DataChannel.Buffer(ByteBuffer.wrap(cameraState.payload()), false))
    }

    // Prefers a front-facing camera, falls back to the first one listed, and throws
    // IllegalStateException when none exist. It needs peer already created, so it runs only at the
    // end of prepare.
    private fun openCamera() {
        val enumerator = Camera2Enumerator(context)
        val name = enumerator.deviceNames.firstOrNull(enumerator::isFrontFacing)
            ?: enumerator.deviceNames.firstOrNull()
            ?: error("Camera unavailable")
        val nextCamera = enumerator.createCapturer(name, object : CameraVideoCapturer.CameraEventsHandler {
            // Camera errors, disconnects and freezes all report the call as failed.
            override fun onCameraError(error: String) = dispatch { event("failed") }
            override fun onCameraDisconnected() = dispatch { event("failed") }
            override fun onCameraFreezed(error: String) = dispatch { event("failed") }
            override fun onCameraOpening(name: String) {}
            // The first frame triggers a fresh publish so the owner can show local video.
            override fun onFirstFrameAvailable() = dispatch { publishVideo() }
            override fun onCameraClosed() {}
        }) ?: error("Camera unavailable")
        camera = nextCamera
        texture = SurfaceTextureHelper.create("TaldeRoCamera", egl.eglBaseContext)
        videoSource = factory.createVideoSource(false)
        // The capturer writes frames into the video source's observer through the texture helper's
        // GL thread.
        nextCamera.initialize(texture, context, videoSource!!.capturerObserver)
        localVideo = factory.createVideoTrack("camera", videoSource).apply { setEnabled(true) }
        peer!!.addTrack(localVideo, listOf("native-media"))
        camera!!.startCapture(640, 480, 24)
        publishVideo()
    }

    // closed is checked when the posted block runs, not when it is posted, so callbacks queued
    // just before close are dropped too.
    private fun dispatch(callback: () -> Unit) {
        main.post { if (!closed.get()) callback() }
    }

    // A no-op before prepare; bad ICE JSON still throws from configuration.
    fun configure(ice: JSONObject) {
        peer?.setConfiguration(configuration(ice))
    }

    // Builds a unified-plan configuration from JSON. For example,
    // {"iceServers":[{"urls":"turn:h","username":"u","credential":"c"}],"iceTransportPolicy":"relay"}
    // gives one server and RELAY transport. "urls" may be a string or an array; missing
    // credentials become empty strings through optString.
    private fun configuration(ice: JSONObject): PeerConnection.RTCConfiguration {
        val servers = ice.optJSONArray("iceServers") ?: JSONArray()
        val list = (0 until servers.length()).map { index ->
            val item = servers.getJSONObject(index)
            val urls = when (val raw = item.get("urls")) {
                is JSONArray -> (0 until raw.length()).map(raw::getString)
                is String -> listOf(raw)
                else -> error("Invalid ICE")
            }
            PeerConnection.IceServer.builder(urls)
                .setUsername(item.optString("username"))
                .setPassword(item.optString("credential"))
                .createIceServer()
        }
        // An empty or absent server list throws IllegalArgumentException rather than building a
        // configuration with no servers.
        require(list.isNotEmpty()) { "Missing ICE" }
        return PeerConnection.RTCConfiguration(list).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            // A missing policy defaults to "all"; any value other than "relay" or "all" throws.
            iceTransportsType = when (ice.optString("iceTransportPolicy", "all")) {
                "relay" -> PeerConnection.IceTransportsType.RELAY
                "all" -> PeerConnection.IceTransportsType.ALL
                else -> error("Unsupported ICE policy")
            }
        }
    }

    private fun prepare(ice: JSONObject) {
        // Throws IllegalStateException after close or on a second call, which limits each instance
        // to one peer connection.
        check(!closed.get() && peer == null)
        peer = factory.createPeerConnection(configuration(ice), object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                dispatch {
                    localCandidate(
                        JSONObject()
                            .put("candidate", candidate.sdp)
                            .put("sdpMid", candidate.sdpMid)
                            .put("sdpMLineIndex", candidate.sdpMLineIndex),
                    )
                }
            }
            override fun onIceCandidateError(value: IceCandidateErrorEvent) = dispatch {
                iceError(value.errorCode)
            }
            // Enum names are lowercased, so CONNECTED reaches event as "connected".
            override fun onConnectionChange(state: PeerConnection.PeerConnectionState) =
                dispatch { event(state.name.lowercase()) }
            override fun onAddStream(stream: MediaStream) {
                stream.audioTracks.forEach { it.setEnabled(true) }
            }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                val remote = receiver.track()
                (remote as? AudioTrack)?.setEnabled(true)
                (remote as? VideoTrack)?.let { track -> dispatch { receiveVideo(track) } }
            }
            override fun onTrack(transceiver: RtpTransceiver) {
                val remote = transceiver.receiver.track()
                (remote as? AudioTrack)?.setEnabled(true)
                (remote as? VideoTrack)?.let { track -> dispatch { receiveVideo(track) } }
            }
            // The answering side gets the offerer's channel here; bindChannel decides whether to
            // keep it.
            override fun onDataChannel(value: DataChannel) = dispatch { bindChannel(value) }
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        }) ?: error("Peer unavailable")
        source = factory.createAudioSource(MediaConstraints())
        track = factory.createAudioTrack("microphone", source).apply { setEnabled(true) }
        peer!!.addTrack(track, listOf("native-audio"))
        if (video) openCamera()
    }

    private fun bindChannel(value: DataChannel) {
        // Only the first channel with the expected label is kept; duplicates and unknown labels
        // are closed at once.
        if (channel != null || value.label() != "taldero-media-v1") {
            value.close()
            return
        }
        channel = value
        value.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() = dispatch { sendCamera() }
            override fun onMessage(buffer: DataChannel.Buffer) {
                // Reads from a duplicate so the library's buffer position stays untouched. Binary
                // frames and text over 1,024 bytes are ignored.
                val data = buffer.data.duplicate()
                if (buffer.binary || data.remaining() > 1_024) return
                // The bytes are copied on the callback thread so the posted block holds its own
                // array.
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                dispatch {
                    // When receive rejects the payload, nothing changes. Otherwise the sink is
                    // removed and re-added only if the remote camera is now unmuted, and the new
                    // pair is published.
                    if (!cameraState.receive(bytes)) return@dispatch
                    remoteSink?.let {
                        remoteVideo?.removeSink(it)
                        if (!cameraState.remoteMuted) remoteVideo?.addSink(it)
                    }
                    publishVideo()
                }
            }
        })
        // Sends the local state at once if the channel is already open; otherwise onStateChange
        // sends it later.
        sendCamera()
    }

    // The data channel is created before createOffer so that the offer SDP negotiates it.
    suspend fun offer(ice: JSONObject): String {
        prepare(ice)
        val channel = peer!!.createDataChannel(
            "taldero-media-v1",
            DataChannel.Init().apply {
                ordered = true
                protocol = "taldero-media-v1"
            },
        )
        bindChannel(channel)
        return describe(true)
    }

    // The remote offer must be applied before createAnswer can produce a matching answer.
    suspend fun answer(offer: String, ice: JSONObject): String {
        prepare(ice)
        setDescription(SessionDescription(SessionDescription.Type.OFFER, offer), false)
        return describe(false)
    }

    // Completes the caller's exchange; peer!! throws if offer has not run.
    suspend fun remoteAnswer(sdp: String) =
        setDescription(SessionDescription(SessionDescription.Type.ANSWER, sdp), false)

    // A missing sdpMid becomes an empty string and a missing index becomes 0, while a missing
    // "candidate" throws JSONException.
    fun candidate(value: JSONObject) {
        if (closed.get()) return
        peer?.addIceCandidate(
            IceCandidate(
                value.optString("sdpMid"),
                value.optInt("sdpMLineIndex"),
                value.getString("candidate"),
            ),
        )
    }

    // Affects only the microphone track and does nothing before prepare.
    fun mute(muted: Boolean) {
        track?.setEnabled(!muted)
    }

    // Keeps only audio inbound-rtp, outbound-rtp and media-source entries, copies whichever of the
    // five counters are present, and hands the array to callback on the main thread.
    fun stats(callback: (JSONArray) -> Unit) {
        peer?.getStats { report ->
            val result = JSONArray()
            report.statsMap.values.forEach { value ->
                if (value.type !in listOf("inbound-rtp", "outbound-rtp", "media-source")) return@forEach
                if (value.members["kind"] != "audio") return@forEach
                val item = JSONObject().put("type", value.type)
                listOf(
                    "bytesSent",
                    "bytesReceived",
                    "totalAudioEnergy",
                    "totalSamplesDuration",
                    "audioLevel",
                ).forEach { key -> value.members[key]?.let { item.put(key, it) } }
                result.put(item)
            }
            dispatch { callback(result) }
        }
    }

    // The closed check and the insert share the lock with close's drain. Either close sees the new
    // deferred and fails it, or this call throws, so no waiter is left hanging.
    private fun <T> operation(): CompletableDeferred<T> {
        synchronized(pending) {
            check(!closed.get())
            return CompletableDeferred<T>().also(pending::add)
        }
    }

    // Creates an offer or answer, applies it as the local description, then returns its SDP text.
    // A failure or close surfaces from await as an exception.
    private suspend fun describe(offer: Boolean): String {
        val deferred = operation<SessionDescription>()
        try {
            val observer = object : SdpAdapter() {
                override fun onCreateSuccess(description: SessionDescription) {
                    deferred.complete(description)
                }
                override fun onCreateFailure(message: String) {
                    deferred.completeExceptionally(IllegalStateException("Description failed"))
                }
            }
            if (offer) peer!!.createOffer(observer, MediaConstraints())
            else peer!!.createAnswer(observer, MediaConstraints())
            val description = deferred.await()
            setDescription(description, true)
            return description.description
        } finally {
            // Removal happens on every exit path, so pending holds only steps still waiting.
            synchronized(pending) { pending.remove(deferred) }
        }
    }

    // Applies a local or remote description and suspends until the library confirms it.
    private suspend fun setDescription(description: SessionDescription, local: Boolean) {
        val deferred = operation<Unit>()
        try {
            val observer = object : SdpAdapter() {
                override fun onSetSuccess() {
                    deferred.complete(Unit)
                }
                override fun onSetFailure(message: String) {
                    deferred.completeExceptionally(IllegalStateException("Description failed"))
                }
            }
            if (local) peer!!.setLocalDescription(observer, description)
            else peer!!.setRemoteDescription(observer, description)
            deferred.await()
        } finally {
            synchronized(pending) { pending.remove(deferred) }
        }
    }

    // The compareAndSet makes repeated calls no-ops. Waiting coroutines are failed first and
    // queued main-thread work is dropped, so no callback touches objects as they are disposed.
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        val outstanding = synchronized(pending) {
            pending.toList().also { pending.clear() }
        }
        outstanding.forEach { it.completeExceptionally(CancellationException("Media closed")) }
        main.removeCallbacksAndMessages(null)
        channel?.unregisterObserver()
        channel?.close()
        channel?.dispose()
        channel = null
        localSink?.let { localVideo?.removeSink(it) }
        remoteSink?.let { remoteVideo?.removeSink(it) }
        localSink = null
        remoteSink = null
        localVideo?.setEnabled(false)
        // An interrupt during stopCapture is recorded again on the thread so teardown can go on.
        try {
            camera?.stopCapture()
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        camera?.dispose()
        camera = null
        texture?.dispose()
        texture = null
        track?.setEnabled(false)
        // The peer is closed and disposed before the local tracks and sources it was using.
        peer?.close()
        peer?.dispose()
        peer = null
        track?.dispose()
        track = null
        source?.dispose()
        source = null
        localVideo?.dispose()
        localVideo = null
        // The remote track is only released by reference, not disposed.
        remoteVideo = null
        videoSource?.dispose()
        videoSource = null
        // Factory, audio device and EGL context go last, after everything created from them.
        factory.dispose()
        device.release()
        egl.release()
    }
}
