/*
 * Runs a single individual call as a foreground service. A start claims a reservation from the
 * application's shared CallProcess, posts an ongoing call notification, takes a timed partial wake
 * lock and builds a CallCoordinator whose status strings become state names for the process and
 * drive the ringback tone. A main-thread coroutine hands control to AndroidCallHost until the call
 * ends; its finally block then releases the coordinator, reports completion and stops the service.
 * END intents route termination through process.end.
 */
package com.taldero.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.Person

import com.taldero.calls.AndroidCallHost
import com.taldero.calls.CallCoordinator

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CallService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate keeps
     * owner and wake changes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null while a call is running, which makes further starts no-ops.
     */
    private var owner: CallCoordinator? = null
    private var wake: PowerManager.WakeLock? = null
    /**
     * Kept so the outer catch can end the reservation even if setup fails midway.
     */
    private var ticket: String? = null
    private val process: CallProcess get() = (application as TaldeRoApplication).calls

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requested = intent?.getStringExtra("ticket")
        if (intent?.action == "END") {
            process.end(requested)
            // With a call running, the call's finally block stops the service instead.
            if (owner == null) stopSelf(startId)
            return START_NOT_STICKY
        }
        if (owner != null) return START_NOT_STICKY
        // A null claim means there is nothing to run, so the service stops at once.
        val claim = process.claimService(requested) ?: run { stopSelf(startId); return START_NOT_STICKY }
        ticket = claim.reservation
        try {
            val host = AndroidCallHost(this)
            foreground(claim.reservation, claim.mode == "video", claim.peerLabel)
            // The 10-minute timeout (600,000 ms) lets the lock lapse on its own if renewal ever
            // stops. Without reference counting, each renewal only extends it and one release
            // frees it.
            wake = getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TaldeRo:IndividualCall").apply { setReferenceCounted(false); acquire(600_000L) }
            // Ringback plays only on outgoing calls, for "outgoing", or for "connecting" when the
            // tone is already playing. "ended" is not forwarded because the finally block reports
            // completion.
            val coordinator = CallCoordinator(this, claim.port, mode = claim.mode, onVideo = { local, remote -> process.videoUpdate(claim, local, remote) },
                onFailure = { process.terminalReason(claim, it) },
                onStatus = { status -> val state = when (status) {
                    "Llamando…" -> "outgoing"
                    "Reconectando…" -> "reconnecting"
                    "Llamada finalizada" -> "ended"
                    "Llamada en curso" -> "connected"
                    else -> "connecting"
                }; ringing(claim.port.outgoing && (state == "outgoing" || state == "connecting" && ringback != null)); if (state != "ended") process.update(claim, state) })
            owner = coordinator
            process.started(claim, coordinator)
            process.attachAudioRouting(claim) { host.requestAudioRoute(it) }
            scope.launch {
                // Keeps renewing the wake lock while the call is running
                val heartbeat = launch {
                    while (isActive) {
                        // Renewing every 5 minutes, half the 10-minute timeout, keeps the lock
                        // from expiring between renewals.
                        delay(300_000L)
                        wake?.acquire(600_000L)
                    }
                }
                try {
                    // The callbacks let the system host start the coordinator, mute, hold and end
                    // the call.
                    host.open(claim.peerLabel, Uri.parse("taldero:individual-call"), { coordinator.run(claim.invitation, claim.cursor, claim.pending) }, { coordinator.systemMute(it) }, { coordinator.hold(it) }, { coordinator.stop("system-ended") }, {}, claim.mode == "video", claim.port.outgoing, { process.updateAudioRoutes(claim, it) })
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    coordinator.stop("service-error")
                } finally {
                    // Teardown order matters: owner is cleared before completion is reported, and
                    // the service stops only after its resources are released.
                    heartbeat.cancel()
                    coordinator.stop("service-ended")
                    coordinator.release(claim.invitation)
                    owner = null
                    process.completed(claim)
                    release()
                    stopSelf(startId)
                }
            }
        } catch (e: Exception) {
            // Reached when setup fails before the coroutine launches, so cleanup happens here
            // instead.
            process.end(ticket, "service-error")
            release()
            stopSelf(startId)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): Nothing? = null

    private fun foreground(ticket: String, video: Boolean, peerLabel: String) {
        val channelId = "individual-call"
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel(channelId, "Llamada en curso", NotificationManager.IMPORTANCE_LOW))
        // Putting the ticket in the data URI makes each ticket's PendingIntent distinct, even
        // though all share request code 0.
        val endIntent = PendingIntent.getService(this, 0, Intent(this, CallService::class.java).setAction("END").setData(Uri.parse("taldero:call-end/$ticket")).putExtra("ticket", ticket), PendingIntent.FLAG_IMMUTABLE)
        val openIntent = PendingIntent.getActivity(this, 0, Intent(this, CallActivity::class.java).setData(Uri.parse("taldero:call-open/$ticket")).putExtra("ticket", ticket), PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setStyle(NotificationCompat.CallStyle.forOngoingCall(Person.Builder().setName(peerLabel).build(), endIntent))
            .build()
        // On R and later, the camera type is added only for video calls. On Q, only the phone-call
        // type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or if (video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        else startForeground(1, notification)
    }

    private var ringback: ToneGenerator? = null
    private fun ringing(active: Boolean) {
        // Inactive stops and frees the generator, so a later activation starts a fresh tone.
        if (!active) { ringback?.stopTone(); ringback?.release(); ringback = null; return }
        if (ringback != null) return
        // If creation fails, ringback stays null, so the next activation tries again.
        try { ringback = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) } } catch (e: Exception) { ringback?.release(); ringback = null }
    }

    /**
     * The held check skips a lock that has already timed out.
     */
    private fun release() { ringing(false); wake?.takeIf { it.isHeld }?.release(); wake = null; stopForeground(STOP_FOREGROUND_REMOVE) }
    override fun onDestroy() { owner?.stop("service-destroyed"); scope.cancel(); release(); super.onDestroy() }
}
