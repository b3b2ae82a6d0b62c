/*
 * Connects the app's call session to the Android Telecom framework through the Jetpack
 * core-telecom CallsManager. `open` registers a single call. Inside the call scope it stores the
 * control scope, relays mute, hold, endpoint and route changes to callbacks, and answers or
 * activates the call before running `onReady`. When `onReady` returns or fails, the call is
 * disconnected. `requestAudioRoute` and `disconnect` use the stored control scope and endpoint
 * list, so they only act while `open` is running; its `finally` clears that state and publishes an
 * empty route set.
 */
package com.taldero.calls

import android.content.Context
import android.net.Uri
import android.telecom.DisconnectCause
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlResult
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class AndroidCallHost(context: Context) {
    private val manager = CallsManager(context.applicationContext)
    /**
     * Non-null only from entry into the call scope until `open`'s `finally` runs.
     */
    private var control: CallControlScope? = null
    private var endpoints: List<CallEndpointCompat> = emptyList()
    private var current: CallEndpointCompat? = null

    /**
     * Registers with baseline capabilities only; this runs before any `addCall`.
     */
    init { manager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE) }

    suspend fun open(
        displayName: String,
        address: Uri,
        onReady: suspend () -> Unit,
        onMuted: (Boolean) -> Unit,
        onHeld: (Boolean) -> Unit,
        onDisconnected: () -> Unit,
        onEndpoint: (String?) -> Unit,
        video: Boolean = false,
        outgoing: Boolean = false,
        onRoutes: (NativeAudioRoutes) -> Unit = {},
    ) {
        val jobs = mutableListOf<Job>()
        var callJob: Job? = null
        val callMode = if (video) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL
        try {
            // The call is registered without any extra call capabilities.
            manager.addCall(CallAttributesCompat(displayName, address, if (outgoing) CallAttributesCompat.DIRECTION_OUTGOING else CallAttributesCompat.DIRECTION_INCOMING, callMode, 0), {}, { _ -> onDisconnected() }, { onHeld(false) }, { onHeld(true) }, {
                control = this
                jobs += launch { isMuted.collect { onMuted(it) } }
                jobs += launch { currentCallEndpoint.collect { current = it; onEndpoint(it.name.toString()); publishRoutes(onRoutes) } }
                jobs += launch { availableEndpoints.collect { endpoints = it.toList(); publishRoutes(onRoutes) } }
                callJob = launch {
                    try {
                        // Outgoing calls are made active directly, while incoming calls are
                        // answered with the same call type they were registered with.
                        val accepted = if (outgoing) setActive() else answer(callMode)
                        // A non-Success result throws here, so the catch cancels the collectors
                        // and disconnects before rethrowing.
                        check(accepted is CallControlResult.Success)
                        onReady()
                    } catch (error: Throwable) { jobs.forEach { it.cancel() }; disconnect(DisconnectCause(DisconnectCause.LOCAL)); throw error }
                    // When `onReady` returns normally, the collectors stop and the call is ended
                    // locally.
                    jobs.forEach { it.cancel() }
                    disconnect(DisconnectCause(DisconnectCause.LOCAL))
                }
            })
        } finally { jobs.forEach { it.cancel() }; callJob?.cancel(); control = null; endpoints = emptyList(); current = null; onRoutes(NativeAudioRoutes()) }
    }

    private fun publishRoutes(onRoutes: (NativeAudioRoutes) -> Unit) {
        // The selected id is the current endpoint's identifier, or null before one is reported.
        onRoutes(NativeAudioRoutes(endpoints.map { NativeAudioEndpoint(it.identifier.toString(), when (it.type) {
            // Other devices use their name with control characters removed, trimmed and capped at
            // 80 characters, with a fallback label when that leaves nothing.
            CallEndpointCompat.TYPE_EARPIECE -> "Auricular"; CallEndpointCompat.TYPE_SPEAKER -> "Altavoz"; CallEndpointCompat.TYPE_WIRED_HEADSET -> "Auriculares"
            else -> it.name.toString().filterNot(Char::isISOControl).trim().take(80).ifEmpty { "Otro dispositivo" }
        }, it.type) }, current?.identifier?.toString()))
    }
    /**
     * Returns false when no call is open or the id is unknown. After the suspending request,
     * success also requires the same control scope to still be stored, so a call that ended
     * meanwhile yields false.
     */
    suspend fun requestAudioRoute(id: String): Boolean { val control = control ?: return false; val endpoint = endpoints.firstOrNull { it.identifier.toString() == id } ?: return false; val result = control.requestEndpointChange(endpoint); return this.control == control && result is CallControlResult.Success }

    /**
     * Does nothing when no call is open.
     */
    suspend fun disconnect() { control?.disconnect(DisconnectCause(DisconnectCause.LOCAL)) }
}
