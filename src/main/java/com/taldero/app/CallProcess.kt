/*
 * Tracks the one native call this process owns and mirrors its state into an observable view for
 * the UI. The command session passes an accepted call in through onOwned; a visible activity
 * then arms it with armFromVisible, which starts the foreground CallService, and the service takes
 * the call with claimService and registers its CallCoordinator through started. Progress comes
 * back through update, videoUpdate and terminalReason, and completed releases everything. Nearly
 * every callback compares its call by identity with owned, so calls from an earlier session change
 * nothing.
 */
package com.taldero.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.taldero.calls.CallCoordinator
import com.taldero.calls.NativeAudioRoutes
import com.taldero.calls.session.NativeCallCommandSession
import com.taldero.calls.session.NativeCallHandoff
import com.taldero.calls.session.NativeCallHttp
import com.taldero.calls.session.NativeCallHttps
import com.taldero.calls.session.NativeOwnedIncomingCall
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import org.webrtc.EglBase
import org.webrtc.VideoSink

class CallProcess(
  private val context: Context,
  private val scope: CoroutineScope,
  httpFactory: () -> NativeCallHttp = { NativeCallHttps() },
  internal val browserOrigin: String = "https://www.callhost.example",
) {
  // Immutable snapshot whose defaults describe having no call: phase "ended", no ticket and both
  // cameras muted.
  data class View(
    val ticket: String? = null,
    val phase: String = "ended",
    val mode: String = "audio",
    val muted: Boolean = false,
    val cameraMuted: Boolean = true,
    val remoteCameraMuted: Boolean = true,
    val videoReady: Boolean = false,
    val reason: String? = null,
    val peerLabel: String = "Sesión Nube Azul",
    val audioRoutes: NativeAudioRoutes = NativeAudioRoutes(),
    val audioPending: String? = null,
    val audioError: String? = null,
  )

  // Resets replace the whole snapshot and keep only reason, so mute, mode and routes go back to
  // their defaults.
  val view: MutableStateFlow<View> = MutableStateFlow(View())
  private val handoff =
    NativeCallHandoff(
      scope = scope,
      httpFactory = httpFactory,
    )
  // At most one call at a time: onOwned fails its check if a call is still owned.
  private var owned: NativeOwnedIncomingCall? = null
  private var coordinator: CallCoordinator? = null
  private var sender: ((String) -> Unit)? = null
  private var presenter: (() -> Unit)? = null
  // Fresh token from each attachBrowser, so a detach from an older browser attachment cannot clear
  // a newer one.
  private var browserOwner: Any? = null
  private var audioRouter: (suspend (String) -> Boolean)? = null
  private var audioRequest: Job? = null
  // True from starting CallService until claimService takes the call, so a second armFromVisible
  // does not start the service again.
  private var armed = false
  private var expiry: Job? = null

  val commands = NativeCallCommandSession(
    scope = scope,
    handoff = handoff,
    send = { sender?.invoke(it) },
    onOwned = { call ->
      check(owned == null)
      owned = call
      armed = false
      view.value = View(
        ticket = call.reservation,
        phase = if (call.port.outgoing) "outgoing" else "incoming",
        mode = call.mode,
        peerLabel = call.peerLabel,
      )
      // Ends the call if no coordinator has started it before the invitation expires.
      expiry = scope.launch {
        // Waits until the invitation expires, for example 10000 ms when it expires ten seconds
        // from now; an already past expiry gives 1 ms, so the check runs almost at once.
        delay((call.invitation.expiresAt - System.currentTimeMillis()).coerceAtLeast(1))
        // The identity check keeps a timer from an earlier call from ending a newer one, and a
        // started coordinator makes the timer a no-op.
        if (owned === call && coordinator == null) end(call.reservation, "invitation-expired")
      }
    },
    onStop = { stopOwned("session-ended") },
    onMute = { mute(it) },
    onPresent = {
      check(owned != null)
      (presenter ?: throw IllegalStateException("Native screen unavailable")).invoke()
    },
    expectedOrigin = browserOrigin,
  )

  fun attachAudioRouting(call: NativeOwnedIncomingCall, request: suspend (String) -> Boolean) {
    if (owned === call) audioRouter = request
  }

  fun updateAudioRoutes(call: NativeOwnedIncomingCall, routes: NativeAudioRoutes) {
    if (owned !== call) return
    view.value = view.value.copy(audioRoutes = routes)
  }

  private fun clearAudioRouting(call: NativeOwnedIncomingCall) {
    if (owned !== call) return
    audioRouter = null
    audioRequest?.cancel()
    audioRequest = null
    view.value = view.value.copy(audioRoutes = NativeAudioRoutes(), audioPending = null, audioError = null)
  }

  // Returns true when the route is already current or a switch has begun, with the outcome shown
  // later in the view; returns false for no call, no router, a different ticket, an ended phase or
  // a switch still pending.
  fun requestAudioRoute(ticket: String?, id: String): Boolean {
    val call = owned ?: return false
    val router = audioRouter ?: return false
    if (call.reservation != ticket || view.value.phase == "ended" || view.value.audioPending != null) return false
    if (view.value.audioRoutes.available.none { it.id == id }) {
      view.value = view.value.copy(audioError = "Esa salida de audio ya no está disponible")
      return false
    }
    if (view.value.audioRoutes.current == id) return true
    view.value = view.value.copy(audioPending = id, audioError = null)
    audioRequest = scope.launch {
      var switched = false
      try {
        // A timeout after 5 s is a CancellationException and is rethrown with real cancellation,
        // but the finally block still runs and reports the failure.
        switched = withTimeout(5_000) { router(id) }
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        // A failed switch is reported as an audio error below.
      } finally {
        // Skipped when the call ended or routing was cleared meanwhile, because clearAudioRouting
        // has already reset these fields.
        if (owned === call && audioRouter === router) {
          view.value = view.value.copy(
            audioPending = null,
            audioError = if (switched) null else "No se pudo cambiar la salida de audio. Puedes reintentarlo.",
          )
          audioRequest = null
        }
      }
    }
    return true
  }

  // Each attachment replaces the previous sender and presenter; the returned token must be given
  // back to detachBrowser.
  fun attachBrowser(send: (String) -> Unit, present: () -> Unit): Any {
    val owner = Any()
    browserOwner = owner
    sender = send
    presenter = present
    return owner
  }

  fun detachBrowser(owner: Any?) {
    if (owner == null || browserOwner !== owner) return
    browserOwner = null
    sender = null
    presenter = null
  }

  // A null ticket never matches, even when no call is owned.
  fun matches(ticket: String?) = ticket != null && owned?.reservation == ticket
  fun ticket(): String? = owned?.reservation

  fun confirmPresented(activity: Activity, ticket: String?): Boolean {
    // Confirms only for a live ticket and an activity that still has window focus, so a finishing
    // or background screen cannot confirm the call.
    if (!matches(ticket) || view.value.phase == "ended" || activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return false
    return commands.confirmPresented(checkNotNull(ticket))
  }

  fun armFromVisible(activity: Activity, ticket: String): Boolean {
    val call = owned ?: return false
    if (call.reservation != ticket || view.value.phase == "ended") return false
    // Idempotent: once armed or started it returns true without checking permissions again.
    if (coordinator != null || armed) return true
    if (activity.isFinishing || !activity.hasWindowFocus() ||
      activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
    ) return false
    if (call.mode == "video" && activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return false
    if (call.invitation.expiresAt <= System.currentTimeMillis()) {
      end(ticket, "invitation-expired")
      return false
    }
    // Set before starting the service so claimService sees it; cleared again and the call ended if
    // the start throws.
    armed = true
    return try {
      activity.startForegroundService(Intent(activity, CallService::class.java).putExtra("ticket", ticket))
      true
    } catch (_: Exception) {
      armed = false
      end(ticket, "service-unavailable")
      false
    }
  }

  // Hands the armed call over only once, and cancels the expiry timer because the service is now
  // responsible for the call.
  fun claimService(ticket: String?): NativeOwnedIncomingCall? {
    val call = owned ?: return null
    if (ticket != call.reservation || !armed || coordinator != null || view.value.phase == "ended") return null
    armed = false
    expiry?.cancel()
    expiry = null
    return call
  }

  // Throws if the call was replaced or a coordinator is already registered.
  fun started(call: NativeOwnedIncomingCall, owner: CallCoordinator) {
    check(owned === call && coordinator == null)
    coordinator = owner
  }

  fun update(call: NativeOwnedIncomingCall, phase: String) {
    if (owned !== call) return
    view.value = view.value.copy(phase = phase)
    commands.publish(call.reservation, phase)
  }

  fun terminalReason(call: NativeOwnedIncomingCall, reason: String) {
    if (owned !== call) return
    view.value = view.value.copy(reason = reason)
  }

  // Keeps the last terminal reason and publishes "ended" under the reservation of the call being
  // released.
  fun completed(call: NativeOwnedIncomingCall) {
    if (owned !== call) return
    clearAudioRouting(call)
    coordinator = null
    owned = null
    armed = false
    expiry?.cancel()
    expiry = null
    view.value = View(reason = view.value.reason)
    commands.publish(call.reservation, "ended")
  }

  fun end(ticket: String?, reason: String = "user-ended") {
    if (!matches(ticket)) return
    owned?.let { terminalReason(it, reason) }
    handoff.stop(checkNotNull(ticket))
  }

  // With a coordinator the stop is left to it; otherwise the view resets at once and the end
  // signal gets at most 3 s.
  private fun stopOwned(reason: String) {
    val call = owned ?: return
    expiry?.cancel()
    expiry = null
    armed = false
    coordinator?.let { it.stop(reason); return }
    view.value = View(reason = view.value.reason)
    scope.launch {
      try {
        withTimeoutOrNull(3_000) {
          try {
            call.port.admit("end", call.invitation)
          } catch (_: Exception) {
            // The call is completed locally even if the end signal fails.
          }
        }
      } finally {
        // Runs in finally so owned is released even when the signal times out, fails or is
        // cancelled.
        completed(call)
      }
    }
  }

  fun videoUpdate(call: NativeOwnedIncomingCall, muted: Boolean, remoteMuted: Boolean) {
    if (owned !== call) return
    view.value = view.value.copy(cameraMuted = muted, remoteCameraMuted = remoteMuted, videoReady = true)
  }

  fun videoContext(ticket: String?): EglBase.Context? =
    if (matches(ticket)) coordinator?.videoContext() else null

  fun attachVideo(ticket: String?, local: VideoSink?, remote: VideoSink?) {
    if (matches(ticket)) coordinator?.attachVideo(local, remote)
  }

  // Unmuting needs focus and camera permission, while muting does not; any failure from the
  // coordinator ends the call.
  fun muteCamera(activity: Activity, ticket: String?, muted: Boolean): Boolean =
    if (!matches(ticket) || coordinator == null || view.value.mode != "video") false
    else if (!muted &&
      (activity.isFinishing || !activity.hasWindowFocus() ||
        activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
    ) false
    else try {
      coordinator?.muteCamera(muted)
      true
    } catch (_: Exception) {
      end(ticket, "camera-unavailable")
      false
    }

  // The view records the choice even when no coordinator is registered yet.
  fun mute(value: Boolean) {
    coordinator?.mute(value)
    view.value = view.value.copy(muted = value)
  }
}
