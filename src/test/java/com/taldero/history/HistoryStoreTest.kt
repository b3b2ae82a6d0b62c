/*
 * Tests HistorySecretBox sealing and HistorySqliteStore's fence and certification rules;
 * StubKeyStore is installed before each test and removed after it. The store test walks one
 * checkpoint through a refused stale put, an uncertified put, a certified put, retain with no
 * rooms, and revoke.
 */
package com.taldero.history

import com.taldero.stubs.StubKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HistoryStoreTest {
    private val box = HistorySecretBox()
    private val room = "!sala1:chat.callhost.example"
    private val fence = HistoryFence("@cliente_7:chat.callhost.example", 2)

    @Before fun keys() = StubKeyStore.install()
    @After fun clear() = StubKeyStore.uninstall()

    @Test
    fun sealedTextOpensOnlyUnderItsLabelAndUnaltered() {
        val sealed = box.seal("secreto", "grant:a")
        assertEquals("secreto", box.open(sealed, "grant:a"))
        assertTrue(runCatching { box.open(sealed, "grant:b") }.isFailure)
        // Adds one to the last decoded byte of the sealed text and encodes it again; the altered
        // text must fail to open under the correct label.
        val bytes = android.util.Base64.decode(sealed, android.util.Base64.NO_WRAP).also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertTrue(runCatching { box.open(android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP), "grant:a") }.isFailure)
    }

    @Test
    fun storeKeepsOnlyTheActiveFenceAndCertifiesCaughtUpRevisions() {
        val store = HistorySqliteStore(RuntimeEnvironment.getApplication(), box)
        store.activate(fence)
        val stale = HistoryFence(fence.actor, 1)
        // Generation 1 is stale while generation 2 is active, so the put is refused.
        assertFalse(store.put(stale, HistoryCheckpoint(room)))
        assertTrue(store.put(fence, HistoryCheckpoint(room, revision = 3)))
        // A checkpoint that is not caught up is stored but not certified.
        assertFalse(store.isCertified(fence, room, 3))
        assertTrue(store.put(fence, HistoryCheckpoint(room, revision = 3, caughtUp = true)))
        assertTrue(store.isCertified(fence, room, 3))
        assertFalse(store.isCertified(fence, room, 4))
        assertEquals(3, store.certified(fence, room).revision)
        // An empty set removes every checkpoint of the fence.
        store.retain(fence, emptySet())
        assertNull(store.get(fence, room))
        store.revoke(fence)
        // Revoking the active fence leaves the empty fence as current.
        assertEquals(HistoryFence("", 0), store.current())
    }
}
