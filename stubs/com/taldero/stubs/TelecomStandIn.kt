/*
 * Stand-in for the system's Telecom service under Robolectric, which has no
 * TelecomManager.addCall. A call added here gets an android.telecom.CallControl whose requests
 * (answer, set active or inactive, disconnect, endpoint and mute changes) succeed at once, and it
 * reports two endpoints, earpiece and speaker, the current one, and the mute state through the
 * call's events. The system side (tests, the start) can change mute or end the call as the
 * system would. Registered through robolectric.properties.
 */
package com.taldero.stubs

import android.os.OutcomeReceiver
import android.os.ParcelUuid
import android.os.ResultReceiver
import android.telecom.CallAttributes
import android.telecom.CallControl
import android.telecom.CallControlCallback
import android.telecom.CallEndpoint
import android.telecom.CallEventCallback
import android.telecom.CallException
import android.telecom.DisconnectCause
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallControl
import java.util.UUID
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowTelecomManager

@Implements(TelecomManager::class)
class TelecomStandIn : ShadowTelecomManager() {
    class Call(val attributes: CallAttributes, private val executor: Executor, private val control: CallControlCallback, private val events: CallEventCallback) {
        val id = UUID.randomUUID().toString()
        val endpoints = listOf(CallEndpoint("Auricular", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())), CallEndpoint("Altavoz", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())))
        var state = "new"
            private set
        var endpoint = endpoints[0]
            private set
        var muted = false
            private set

        val binder = object : ICallControl.Stub() {
            override fun setActive(callId: String, callback: ResultReceiver) = done(callback) { state = "active" }
            override fun answer(videoState: Int, callId: String, callback: ResultReceiver) = done(callback) { state = "active" }
            override fun setInactive(callId: String, callback: ResultReceiver) = done(callback) { state = "inactive" }
            override fun disconnect(callId: String, cause: DisconnectCause, callback: ResultReceiver) = done(callback) { state = "disconnected" }
            override fun startCallStreaming(callId: String, callback: ResultReceiver) = done(callback) {}
            override fun requestCallEndpointChange(value: CallEndpoint, callback: ResultReceiver) = done(callback) {
                endpoint = endpoints.first { it.identifier == value.identifier }
                executor.execute { events.onCallEndpointChanged(endpoint) }
            }
            override fun setMuteState(value: Boolean, callback: ResultReceiver) = done(callback) { mute(value) }
            override fun sendEvent(callId: String, event: String, extras: android.os.Bundle?) = Unit
            override fun requestVideoState(videoState: Int, callId: String, callback: ResultReceiver) = done(callback) {}
        }

        private fun done(callback: ResultReceiver, change: () -> Unit) {
            change()
            callback.send(TelecomManager.TELECOM_TRANSACTION_SUCCESS, null)
        }

        internal fun start(receiver: OutcomeReceiver<CallControl, CallException>) {
            executor.execute {
                receiver.onResult(CallControl(id, binder))
                events.onAvailableCallEndpointsChanged(endpoints)
                events.onCallEndpointChanged(endpoint)
                events.onMuteStateChanged(muted)
            }
        }

        // What the system does when the user mutes from the system UI.
        fun mute(value: Boolean) {
            muted = value
            executor.execute { events.onMuteStateChanged(value) }
        }

        // What the system does when the call ends from outside the app.
        fun disconnectFromSystem() {
            executor.execute { control.onDisconnect(DisconnectCause(DisconnectCause.REMOTE)) { state = "disconnected" } }
        }
    }

    @Implementation(minSdk = 34)
    protected fun addCall(
        attributes: CallAttributes,
        executor: Executor,
        receiver: OutcomeReceiver<CallControl, CallException>,
        control: CallControlCallback,
        events: CallEventCallback,
    ) {
        Call(attributes, executor, control, events).also { calls += it }.start(receiver)
    }

    companion object {
        val calls = mutableListOf<Call>()

        @Resetter @JvmStatic fun resetCalls() {
            calls.clear()
            ShadowTelecomManager.reset()
        }
    }
}
