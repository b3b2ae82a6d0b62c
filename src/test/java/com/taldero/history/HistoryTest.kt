/*
 * Robolectric tests of the history feature that drive the app as its web page would, over a Host's
 * message channel. Each test gets a fresh Host from open and closes it in close. A test seeds the
 * host's StubServer with history events and a grant, then activate sends the context command,
 * accepts the activation screen, starts HistoryService and polls the state messages until status
 * is ready. The tests then check snapshot pages, the SQLite store, the stored grant and the
 * service being stopped. The helpers read the newest history state message, so launch must have
 * run before any of them.
 */
package com.taldero.history

import com.taldero.app.HistoryActivationActivity
import com.taldero.app.HistoryService
import com.taldero.app.TaldeRoApplication
import com.taldero.stubs.Host
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private lateinit var host: Host
    private val actor = "@cliente_7:chat.callhost.example"
    private val room = "!sala1:chat.callhost.example"
    /**
     * The stub server keys grants by this value and answers a history request only when its bearer
     * token is a granted key; the same value also ends the push stream path.
     */
    private val capability = "k".repeat(43)
    private val history get() = (host.app as TaldeRoApplication).history

    @Before fun open() { host = Host(); host.launch() }
    @After fun close() { host.close() }

    /**
     * Throws NoSuchElementException when no history state message has reached the page yet.
     */
    private fun state() = host.messages("state").last { it.getString("protocol") == Host.HISTORY }

    /**
     * The challenge is taken from the newest state on each call. The default installation is the
     * one that state reports, so passing any other value is how a mismatch is made. expires_at is
     * in seconds, one hour ahead.
     */
    private fun context(installation: String = state().getString("installation")) = host.command(
        Host.HISTORY, "context", JSONObject().put("challenge", state().getString("challenge")).put("protocol", Host.HISTORY)
            .put("installation", installation).put("actor", actor).put("generation", 1).put("capability", capability)
            .put("stream", "wss://chat.callhost.example/native-history-push/history$capability/ws")
            .put("expires_at", System.currentTimeMillis() / 1000 + 3600),
    )!!

    // context → activation screen → HistoryService → the runtime reports ready.
    private fun activate() {
        host.server.grantHistory(capability, actor)
        assertEquals(true, context().getBoolean("ok"))
        val screen = host.started(HistoryActivationActivity::class.java).get()
        host.texts(screen).single { it.text == "Continuar con las restricciones actuales" }.performClick()
        assertTrue(screen.isFinishing)
        host.service(HistoryService::class.java)
        ready()
    }

    private fun ready() = assertEquals("ready", host.waitFor { state().getString("status").takeIf { it == "ready" } })

    private fun snapshot(): List<JSONObject> {
        val page = host.command(Host.HISTORY, "snapshot", JSONObject().put("room", room).put("offset", 0).put("actor", actor))!!
        assertEquals(true, page.getBoolean("ok"))
        val events = page.getJSONObject("payload").getJSONArray("events")
        return (0 until events.length()).map(events::getJSONObject)
    }

    @Test
    fun contextActivatesBackgroundSyncAndSnapshotsExportTheRoom() {
        val kept = host.server.historyEvent(room, "@administrador_1:chat.callhost.example", JSONObject().put("body", "hola"))
        val removed = host.server.historyEvent(room, actor, JSONObject().put("body", "borrar"))
        // This third event redacts the second, so the snapshot should show removed with its
        // content emptied.
        host.server.historyEvent(room, actor, JSONObject().put("redacts", removed), type = "m.room.redaction", redacts = removed)
        activate()
        val events = snapshot()
        // take(2) is used because the redaction event itself may follow in the page.
        assertEquals(listOf(kept, removed), events.take(2).map { it.getString("event_id") })
        assertEquals("hola", events[0].getJSONObject("content").getString("body"))
        assertEquals(0, events[1].getJSONObject("content").length())
        assertTrue(events[1].getJSONObject("unsigned").has("redacted_because"))
    }

    @Test
    fun hintStartsAPassThatPicksUpANewEvent() {
        host.server.historyEvent(room, actor, JSONObject().put("body", "uno"))
        activate()
        assertEquals(1, snapshot().size)
        val next = host.server.historyEvent(room, actor, JSONObject().put("body", "dos"))
        host.server.hint(certificate = false)
        // While a pass is running, snapshot can throw, so runCatching turns that into null and
        // waitFor polls again until the last event is next.
        assertEquals(next, host.waitFor { runCatching { snapshot().lastOrNull()?.getString("event_id") }.getOrNull()?.takeIf { it == next } })
    }

    @Test
    fun revokeWipesGrantAndCacheAndStopsTheService() {
        host.server.historyEvent(room, actor, JSONObject().put("body", "uno"))
        activate()
        val fence = HistoryFence(actor, 1)
        // A second store over the same application reads what the service wrote; the fence is the
        // actor and generation 1 that context sent.
        val store = HistorySqliteStore(host.app, HistorySecretBox())
        assertTrue(store.get(fence, room)!!.caughtUp)
        assertEquals(true, host.command(Host.HISTORY, "revoke", JSONObject())!!.getBoolean("ok"))
        assertFalse(history.hasStoredGrant())
        assertNull(store.get(fence, room))
        assertEquals(HistoryService::class.java.name, host.waitFor { shadowOf(host.app).nextStoppedService }?.component?.className)
        assertEquals("inactive", state().getString("status"))
    }

    @Test
    fun grantForAnotherInstallationIsRefused() {
        host.server.grantHistory(capability, actor)
        assertEquals(false, context(installation = "00000000-0000-0000-0000-000000000000").getBoolean("ok"))
        assertFalse(history.hasStoredGrant())
    }

    @Test
    fun forbiddenRoomLosesItsCheckpoint() {
        host.server.historyEvent(room, actor, JSONObject().put("body", "uno"))
        activate()
        val store = HistorySqliteStore(host.app, HistorySecretBox())
        assertTrue(store.get(HistoryFence(actor, 1), room) != null)
        // The stub still lists the room in its inventory but answers requests for its pages with
        // 403; the new event raises the room's revision.
        host.server.forbid(room)
        host.server.historyEvent(room, actor, JSONObject().put("body", "dos"))
        host.server.hint(certificate = true)
        // takeIf turns false into null, so waitFor keeps polling until the checkpoint is gone or
        // ten seconds pass.
        assertEquals(true, host.waitFor { (store.get(HistoryFence(actor, 1), room) == null).takeIf { it } })
    }

}
