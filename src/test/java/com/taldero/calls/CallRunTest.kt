/*
 * Robolectric tests run whole calls against host.server and TelecomStandIn: an incoming call
 * connecting and hanging up, an outgoing call choosing the answering device, slow server checks
 * during selection and during the running call's watch, a video call turning the camera off, the
 * peer ending a call after five minutes, microphone mute and audio routes, and a denied audio
 * permission. Timers move forward by idling the main looper, and other results are polled with
 * host.waitFor. checks counts check admissions on the server, and audioLevel reads the transport's
 * media-source level through the process's private coordinator.
 */
package com.taldero.calls

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.CallEndpoint
import com.taldero.app.CallProcess
import com.taldero.stubs.Host
import com.taldero.stubs.TelecomStandIn
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CallRunTest {
    private lateinit var host: Host

    @Before fun open() { host = Host(); host.launch() }
    @After fun close() { host.close() }

    @Test
    fun incomingCallConnectsAndHangsUp() {
        val call = CallFixture(host)
        call.own()
        val screen = call.present()
        call.phase("connected")
        // The call is registered with telecom and active once connected.
        assertEquals("active", TelecomStandIn.calls.single().state)
        // The answer is addressed to the caller's device.
        assertEquals("DEVADMIN", host.waitFor { call.signals(call.client, "answer").singleOrNull() }!!.getJSONObject("content").getString("target"))
        assertTrue(host.waitFor { call.signals(call.client, "candidate").firstOrNull() } != null)
        host.texts(screen.get()).single { it.text == "Colgar" }.performClick()
        call.phase("ended")
        assertEquals("ended", host.waitFor { host.messages("state").lastOrNull { it.getString("protocol") == Host.CALLS }?.getString("phase")?.takeIf { it == "ended" } })
        // A call this short makes no check admission, only accept and end.
        assertEquals(listOf("accept", "end"), host.server.admissions.map { it.getString("action") })
        assertEquals(1, host.waitFor { call.signals(call.client, "end").size.takeIf { it == 1 } })
        assertEquals("disconnected", TelecomStandIn.calls.single().state)
    }

    @Test
    fun outgoingCallConnectsWithTheSelectedDevice() {
        val call = CallFixture(host, outgoing = true)
        call.own()
        assertEquals("outgoing", call.process.view.value.phase)
        call.present()
        // The invite carries the permit given to the server call.
        val invite = host.waitFor { call.signals(call.admin, "invite").firstOrNull() }!!.getJSONObject("content")
        assertEquals("permit-7", invite.getString("permit"))
        // The server call starts ringing once the invite is sent.
        assertEquals("ringing", host.waitFor { call.serverCall.phase.takeIf { it == "ringing" } })
        call.fromPeer("answer", JSONObject().put("sdp", CallFixture.sdp("taldero-media-v1")).put("target", "DEVADMIN"))
        call.phase("connected")
        // The answering device becomes the selected device on the server call.
        assertEquals("DEVCLIENT", call.serverCall.selected)
        // Candidates from here on go to the selected device.
        assertEquals("DEVCLIENT", host.waitFor { call.signals(call.admin, "candidate").lastOrNull() }!!.getJSONObject("content").getString("target"))
    }

    @Test
    fun slowSelectionIsRetriedSoTheAnswerStillConnects() {
        val call = CallFixture(host, outgoing = true)
        call.own()
        call.present()
        assertEquals("ringing", host.waitFor { call.serverCall.phase.takeIf { it == "ringing" } })
        // Only checks made after ringing are slowed, so the admission before it stays fast.
        host.server.slowCheck = true
        call.fromPeer("answer", JSONObject().put("sdp", CallFixture.sdp("taldero-media-v1")).put("target", "DEVADMIN"))
        // The first check was the admission before ringing; the second is the selection step.
        host.waitFor { checks().takeIf { it == 2 } }
        // The selection step's five seconds pass before the service answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        call.phase("connected")
    }

    @Test
    fun slowPermitCheckKeepsTheWatchRunning() {
        val call = CallFixture(host)
        call.own()
        call.present()
        call.phase("connected")
        host.server.slowCheck = true
        val looper = shadowOf(Looper.getMainLooper())
        // Idles one second per poll until the first watch check is counted.
        host.waitFor { looper.idleFor(Duration.ofSeconds(1)); checks().takeIf { it == 1 } }
        // The check's five seconds pass before the service answers; the next check still comes.
        looper.idleFor(Duration.ofSeconds(36))
        // The second check arrives even though the first was slow, and the call stays connected.
        assertEquals(2, host.waitFor { checks().takeIf { it == 2 } })
        assertEquals("connected", call.process.view.value.phase)
    }

    @Test
    fun videoCallConnectsAndTurnsTheCameraOff() {
        val call = CallFixture(host, outgoing = true, mode = "video")
        call.own()
        val screen = call.present()
        // The invite carries the video mode chosen at bind.
        assertEquals("video", host.waitFor { call.signals(call.admin, "invite").firstOrNull() }!!.getJSONObject("content").getString("mode"))
        call.fromPeer("answer", JSONObject().put("sdp", CallFixture.sdp("taldero-media-v1")).put("target", "DEVADMIN"))
        call.phase("connected")
        val camera = host.texts(screen.get()).single { it.text == "Apagar cámara" }
        assertTrue(camera.isShown && camera.isEnabled)
        camera.performClick()
        // The view reports the camera as muted, and the same button then changes its label.
        assertEquals(true, host.waitFor { call.process.view.value.cameraMuted.takeIf { it } })
        assertEquals("Activar cámara", host.waitFor { camera.text.toString().takeIf { it == "Activar cámara" } })
    }

    @Test
    fun peerEndEndsTheCall() {
        val call = CallFixture(host)
        call.own()
        call.present()
        call.phase("connected")
        // Five minutes pass a second at a time, with real time for the app's requests.
        repeat(301) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(20) }
        // The periodic checks during those five minutes left the call connected.
        assertEquals("connected", call.process.view.value.phase)
        call.fromPeer("end")
        call.phase("ended")
        // A peer end is reported as remote-ended; the server records an end admission, and the
        // user sends no end signal of its own.
        assertEquals("remote-ended", call.process.view.value.reason)
        assertEquals("end", host.waitFor { host.server.admissions.lastOrNull()?.getString("action")?.takeIf { it == "end" } })
        assertTrue(call.signals(call.client, "end").isEmpty())
        // The wake lock, renewed during the five minutes, is free once it ends.
        assertEquals(false, host.waitFor { ShadowPowerManager.getLatestWakeLock().isHeld.takeIf { !it } })
    }

    @Test
    fun muteAndAudioOutputReachTheMediaAndTelecom() {
        val call = CallFixture(host)
        call.own()
        call.present()
        call.phase("connected")
        // The fake media source reports 0.5 while the microphone is open and 0.0 once muted.
        assertEquals(0.5, audioLevel(call.process), 0.0)
        assertEquals(true, host.command(Host.CALLS, "mute-microphone", JSONObject().put("reservation", call.reservation).put("muted", true))!!.getBoolean("ok"))
        assertEquals(true, call.process.view.value.muted)
        assertEquals(0.0, audioLevel(call.process), 0.0)
        // The system's own mute holds the microphone off after the user unmutes.
        TelecomStandIn.calls.single().mute(true)
        host.waitFor { Unit }
        call.process.mute(false)
        assertEquals(0.0, audioLevel(call.process), 0.0)
        val speaker = host.waitFor { call.process.view.value.audioRoutes.available.firstOrNull { it.label == "Altavoz" } }!!
        // A route taken from the available list is accepted, becomes current and moves the telecom
        // endpoint to the speaker.
        assertEquals(true, call.process.requestAudioRoute(call.reservation, speaker.id))
        assertEquals(speaker.id, host.waitFor { call.process.view.value.audioRoutes.current?.takeIf { it == speaker.id } })
        assertEquals(CallEndpoint.TYPE_SPEAKER, TelecomStandIn.calls.single().endpoint.endpointType)
        // An unknown route id is refused and leaves an error text in the view.
        assertEquals(false, call.process.requestAudioRoute(call.reservation, "unknown"))
        assertEquals("Esa salida de audio ya no está disponible", call.process.view.value.audioError)
    }

    @Test
    fun deniedPermissionEndsTheCall() {
        val call = CallFixture(host)
        call.own()
        val screen = call.present(grant = false)
        // An audio call asks only for RECORD_AUDIO.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen.get()).lastRequestedPermission.requestedPermissions.single())
        screen.get().onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        call.phase("ended")
        assertEquals("permission-denied", call.process.view.value.reason)
        // A denied permission ends the call before any telecom call is registered.
        assertTrue(TelecomStandIn.calls.isEmpty())
    }

    /**
     * Counts admissions while holding the server's monitor.
     */
    private fun checks() = synchronized(host.server) { host.server.admissions.count { it.getString("action") == "check" } }

    private fun audioLevel(process: CallProcess): Double {
        // Reads the private coordinator field by reflection to reach its transport.
        val coordinator = CallProcess::class.java.getDeclaredField("coordinator").apply { isAccessible = true }.get(process) as CallCoordinator
        var level: Double? = null
        // The stats callback sets level, and waitFor polls until it is set; single fails unless
        // exactly one media-source entry is present.
        coordinator.transport!!.stats { stats: JSONArray ->
            level = (0 until stats.length()).map(stats::getJSONObject).single { it.getString("type") == "media-source" }.getDouble("audioLevel")
        }
        return host.waitFor { level }!!
    }

}
