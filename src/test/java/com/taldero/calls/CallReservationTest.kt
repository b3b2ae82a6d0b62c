/*
 * Tests the call reservation: an accepted incoming call is shown, presented without permissions
 * and ended, after which the same user can bind again; bind refuses a wrong user, an expired
 * invitation and a room on another server; and after a page reload the connected call is restored
 * only with the server call's proof. Before each test a fresh Host is launched so the CALLS
 * session is live.
 */
package com.taldero.calls

import com.taldero.stubs.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallReservationTest {
    private lateinit var host: Host

    @Before fun open() { host = Host(); host.launch() }
    @After fun close() { host.close() }

    @Test
    fun acceptedCallIsShownPresentedAndEnded() {
        val call = CallFixture(host)
        call.own()
        // Own alone sets the incoming phase and the peer label sent in bind.
        assertEquals("incoming", call.process.view.value.phase)
        assertEquals("Sesión Nube Azul", call.process.view.value.peerLabel)
        val screen = call.present(grant = false)
        // CallActivity receives the reservation id as its ticket extra.
        assertEquals(call.reservation, screen.get().intent.getStringExtra("ticket"))
        assertEquals(true, host.command(Host.CALLS, "end", JSONObject().put("reservation", call.reservation).put("callId", call.callId))!!.getBoolean("ok"))
        call.phase("ended")
        // The page also gets an ended state on the CALLS protocol, not just the process view.
        assertEquals("ended", host.waitFor { host.messages("state").lastOrNull { it.getString("protocol") == Host.CALLS }?.getString("phase")?.takeIf { it == "ended" } })
        // The reservation is released: the same user can bind the next invitation.
        assertEquals(true, call.bind().getBoolean("ok"))
    }

    @Test
    fun bindRefusesABadUserAndAnExpiredInvitation() {
        val call = CallFixture(host)
        // The user differs by one character from the account tied to the device token.
        assertEquals(false, call.bind(user = "@cliente_07:chat.callhost.example").getBoolean("ok"))
        // Expired by one millisecond is enough to refuse.
        assertEquals(false, call.bind(invitation = call.invitation(expiresAt = System.currentTimeMillis() - 1)).getBoolean("ok"))
        assertEquals(false, call.bind(invitation = call.invitation().put("room", "!llamada7:chat.other.example")).getBoolean("ok"))
        // The refused binds left nothing reserved, so a correct bind still succeeds.
        assertEquals(true, call.bind().getBoolean("ok"))
    }

    @Test
    fun reloadedPageRestoresTheConnectedCall() {
        val call = CallFixture(host)
        call.own()
        call.present()
        call.phase("connected")
        host.reload()
        val hello = host.messages("hello").last { it.getString("protocol") == Host.CALLS }
        // After the reload, the calls hello reports the slot as occupied and carries a challenge
        // for restore.
        assertEquals(true, hello.getBoolean("occupied"))
        // A proof of the right length but the wrong value is refused.
        val wrong = host.command(Host.CALLS, "restore", JSONObject().put("proof", "x".repeat(43)).put("challenge", hello.getString("challenge")))!!
        assertEquals(false, wrong.getBoolean("ok"))
        val restored = host.command(Host.CALLS, "restore", JSONObject().put("proof", call.serverCall.proof).put("challenge", hello.getString("challenge")))
        assertEquals(true, restored!!.getBoolean("ok"))
        val projection = host.messages("restored").single()
        assertEquals("connected", projection.getString("phase"))
        // A successful restore is also recorded as a restore admission on the server.
        assertTrue(host.server.admissions.any { it.getString("action") == "restore" })
    }
}
