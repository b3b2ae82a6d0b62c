/*
 * Stand-in for the WebRTC media engine's factory, tracks, sources, camera and renderer classes
 * (io.github.webrtc-sdk:android), whose native engine cannot load on the JVM. Tracks keep their
 * enabled state and sinks, the camera enumerator lists the cameras that Android's CameraManager
 * reports, and a capturer only records whether it is capturing. Nothing is encoded or drawn.
 */
package org.webrtc

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.view.SurfaceView
import org.webrtc.audio.AudioDeviceModule

open class MediaStreamTrack internal constructor(internal val id: String) {
    internal var enabled = true
    private var disposed = false

    fun setEnabled(value: Boolean): Boolean {
        if (disposed) return false
        enabled = value
        return true
    }

    fun dispose() { disposed = true }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id)

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id) {
    private val sinks = mutableSetOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class AudioSource internal constructor() {
    fun dispose() = Unit
}

interface CapturerObserver

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
    fun dispose() = Unit
}

interface VideoSink

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8Encoder: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory

interface EglBase {
    interface Context

    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext: Context = object : Context {}
            override fun release() = Unit
        }
    }
}

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor(private val context: Context) {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @JvmStatic fun builder(context: Context) = Builder(context)
        }
    }

    class Builder internal constructor() {
        /**
         * The builder ignores the module and codec factories it is given, so none of them is
         * configured.
         */
        fun setAudioDeviceModule(module: AudioDeviceModule) = this
        fun setVideoEncoderFactory(factory: VideoEncoderFactory) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory) = this
        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called" }
            return PeerConnectionFactory()
        }
    }

    private var tracks = 0

    /**
     * This never returns null, unlike the library when creation fails.
     */
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(configuration, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    /**
     * Unlike the library, the track id gets a counter suffix shared by audio and video, so "audio"
     * becomes "audio-1" and a later video track "video-2".
     */
    fun createAudioTrack(id: String, source: AudioSource?) = AudioTrack("$id-${++tracks}")
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource?) = VideoTrack("$id-${++tracks}")
    fun dispose() = Unit

    companion object {
        private var initialized = false

        @JvmStatic fun initialize(options: InitializationOptions) { initialized = true }
        @JvmStatic fun builder() = Builder()
    }
}

interface CameraVideoCapturer {
    interface CameraEventsHandler {
        fun onCameraError(error: String)
        fun onCameraDisconnected()
        fun onCameraFreezed(error: String)
        fun onCameraOpening(name: String)
        fun onFirstFrameAvailable()
        fun onCameraClosed()
    }

    fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver)
    fun startCapture(width: Int, height: Int, framerate: Int)
    @Throws(InterruptedException::class) fun stopCapture()
    fun dispose()
}

class Camera2Enumerator(context: Context) {
    private val cameras = context.getSystemService(CameraManager::class.java)

    val deviceNames: Array<String> get() = cameras.cameraIdList

    fun isFrontFacing(name: String) =
        cameras.getCameraCharacteristics(name).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT

    /**
     * Starting capture reports opening and a first frame at once, yet no frame ever reaches the
     * capturer observer, which initialize ignores.
     */
    fun createCapturer(name: String, events: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer = object : CameraVideoCapturer {
        private var capturing = false
        override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) = Unit
        override fun startCapture(width: Int, height: Int, framerate: Int) {
            if (capturing) return
            capturing = true
            events?.onCameraOpening(name)
            events?.onFirstFrameAvailable()
        }
        override fun stopCapture() {
            if (!capturing) return
            capturing = false
            events?.onCameraClosed()
        }
        override fun dispose() { capturing = false }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() = Unit

    companion object {
        @JvmStatic fun create(threadName: String, context: EglBase.Context?) = SurfaceTextureHelper()
    }
}

class RendererCommon private constructor() {
    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(width: Int, height: Int, rotation: Int)
    }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    private var events: RendererCommon.RendererEvents? = null
    /**
     * The events are stored but never called, and nothing is drawn, unlike the library's renderer.
     */
    fun init(context: EglBase.Context?, events: RendererCommon.RendererEvents?) { this.events = events }
    fun setMirror(mirror: Boolean) = Unit
    fun setEnableHardwareScaler(enabled: Boolean) = Unit
    fun clearImage() = Unit
    fun release() { events = null }
}
