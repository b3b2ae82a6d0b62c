/*
 * Stand-in for the WebRTC media engine's peer connection (io.github.webrtc-sdk:android), whose
 * native engine cannot load on the JVM. It keeps the members the app calls, with the real names,
 * and works from its own state: offers and answers are SDP text built from the tracks and data
 * channel added, descriptions are applied through the observer, and once both sides are set the
 * peer reports a local host candidate, CONNECTED and an open data channel. No media flows; the
 * stats report audio counters that grow with the connected time.
 */
package org.webrtc

import java.nio.ByteBuffer

class PeerConnection internal constructor(
    private var configuration: RTCConfiguration,
    private val observer: Observer,
) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }

    class IceServer private constructor(internal val urls: List<String>, internal val username: String, internal val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer() = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(internal val iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
        @JvmField var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    interface Observer {
        fun onSignalingChange(state: SignalingState)
        fun onIceConnectionChange(state: IceConnectionState)
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(state: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidateError(value: IceCandidateErrorEvent)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onConnectionChange(state: PeerConnectionState)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(value: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>)
        fun onTrack(transceiver: RtpTransceiver)
    }

    private val tracks = mutableListOf<Pair<MediaStreamTrack, List<String>>>()
    private val channels = mutableListOf<DataChannel>()
    private val remoteCandidates = mutableListOf<IceCandidate>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var connectedAt = 0L
    private var closed = false

    fun setConfiguration(value: RTCConfiguration): Boolean {
        if (closed) return false
        configuration = value
        return true
    }

    fun addTrack(track: MediaStreamTrack?, streamIds: List<String>): RtpSender {
        check(!closed && track != null)
        tracks += track to streamIds
        return RtpSender(track)
    }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label).also { channels += it }

    /**
     * Unlike the library, where SDP observers are called later on the signaling thread, every
     * create and set callback here runs before the method returns.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        if (closed) return observer.onCreateFailure("closed")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp(channels.map { it.label() })))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        val offer = remote?.takeIf { it.type == SessionDescription.Type.OFFER }
        if (closed || offer == null) return observer.onCreateFailure("No remote offer")
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp(labels(offer.description))))
    }

    fun setLocalDescription(observer: SdpObserver, description: SessionDescription) {
        if (closed) return observer.onSetFailure("closed")
        local = description
        observer.onSetSuccess()
        connectWhenNegotiated()
    }

    fun setRemoteDescription(observer: SdpObserver, description: SessionDescription) {
        // Only the leading "v=0" is checked, so any other text is accepted, whereas the library
        // parses the whole description.
        if (closed || !description.description.startsWith("v=0")) return observer.onSetFailure("Invalid SDP")
        remote = description
        observer.onSetSuccess()
        // The answering side learns the offerer's data channels from the offer.
        if (description.type == SessionDescription.Type.OFFER) {
            labels(description.description).forEach { label -> DataChannel(label).also { channels += it; this.observer.onDataChannel(it) } }
        }
        connectWhenNegotiated()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (closed || remote == null) return false
        remoteCandidates += candidate
        return true
    }

    /**
     * Counters come from wall time since connecting, not from media: 2.5 s connected gives
     * bytesSent and bytesReceived of 10000 and, with an enabled audio track, totalAudioEnergy
     * 0.625.
     */
    fun getStats(callback: RTCStatsCollectorCallback) {
        val seconds = if (connectedAt == 0L) 0.0 else (System.currentTimeMillis() - connectedAt) / 1000.0
        val enabled = tracks.any { (track, _) -> track is AudioTrack && track.enabled }
        val stats = listOf(
            RTCStats("outbound-rtp", mapOf("kind" to "audio", "bytesSent" to (seconds * 4_000).toLong())),
            RTCStats("inbound-rtp", mapOf("kind" to "audio", "bytesReceived" to (seconds * 4_000).toLong())),
            RTCStats("media-source", mapOf("kind" to "audio", "audioLevel" to if (enabled) 0.5 else 0.0, "totalAudioEnergy" to if (enabled) seconds * 0.25 else 0.0, "totalSamplesDuration" to seconds)),
        )
        callback.onStatsDelivered(RTCStatsReport(stats.withIndex().associate { (index, value) -> "stat-$index" to value }))
    }

    fun close() {
        if (closed) return
        closed = true
        channels.forEach { it.close() }
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        tracks.clear()
        channels.clear()
        remoteCandidates.clear()
    }

    /**
     * Unlike the library, this reports no signaling-state, ICE-connection or track events: once
     * both descriptions are set, the peer jumps straight to CONNECTED and opens every channel
     * without any candidate exchange.
     */
    private fun connectWhenNegotiated() {
        if (local == null || remote == null || connectedAt != 0L) return
        connectedAt = System.currentTimeMillis()
        // The only candidate is a loopback host whose port counts channels and tracks, so one
        // audio track and one data channel give port 40002.
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${40_000 + channels.size + tracks.size} typ host"))
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        channels.forEach { it.open() }
    }

    private fun sdp(labels: List<String>): String = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        tracks.forEach { (track, streams) ->
            append(if (track is VideoTrack) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            append("a=msid:${streams.firstOrNull() ?: "-"} ${track.id}\r\n")
        }
        labels.forEach { append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=label:$it\r\n") }
    }

    private fun labels(sdp: String) = sdp.lines().filter { it.startsWith("a=label:") }.map { it.removePrefix("a=label:").trim() }
}

class RtpSender internal constructor(internal val track: MediaStreamTrack)

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver internal constructor(val receiver: RtpReceiver)

class MediaStream internal constructor(@JvmField val audioTracks: List<AudioTrack>)

class MediaConstraints

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class IceCandidateErrorEvent internal constructor(@JvmField val errorCode: Int)

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, PRANSWER, ANSWER, ROLLBACK }
}

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(message: String)
    fun onSetFailure(message: String)
}

class RTCStats internal constructor(val type: String, val members: Map<String, Any>)

class RTCStatsReport internal constructor(val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

class DataChannel internal constructor(private val label: String) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Init {
        @JvmField var ordered = true
        @JvmField var protocol = ""
    }

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    private var state = State.CONNECTING
    private var observer: Observer? = null

    fun label() = label
    fun state() = state
    fun registerObserver(value: Observer) { observer = value }
    fun unregisterObserver() { observer = null }
    /**
     * Nothing reaches the other peer or any onMessage; the result only reflects whether the
     * channel is open.
     */
    fun send(buffer: Buffer): Boolean = state == State.OPEN && buffer.data.remaining() >= 0

    internal fun open() {
        if (state != State.CONNECTING) return
        state = State.OPEN
        observer?.onStateChange()
    }

    fun close() {
        if (state == State.CLOSED) return
        state = State.CLOSED
        observer?.onStateChange()
    }

    fun dispose() { observer = null }
}
