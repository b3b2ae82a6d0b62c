/*
 * Ends a call only once per instance. The first release call sends an "end" admission and, if
 * asked, an "end" signal to the peer. Any caller arriving during or after that suspends until the
 * first one finishes.
 */
package com.taldero.calls

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class CallTerminalRelease(private val port: CallPort) {
    private var completion: CompletableDeferred<Unit>? = null

    /**
     * Runs under NonCancellable, so a cancelled first caller still completes the deferred and
     * never leaves waiters suspended.
     */
    suspend fun release(invitation: Invitation, signalPeer: Boolean): Unit = withContext(NonCancellable) {
        // Only the first caller performs the release; later callers wait for it to finish.
        val first = synchronized(this@CallTerminalRelease) {
            val existing = completion
            if (existing != null) return@synchronized false
            CompletableDeferred<Unit>().also { completion = it }
            true
        }
        if (!first) {
            synchronized(this@CallTerminalRelease) { completion!! }.await()
            return@withContext
        }
        val deferred = synchronized(this@CallTerminalRelease) { completion!! }
        try {
            // Errors and timeouts are swallowed, with 2 s for the admit and 1 s for the signal, so
            // a release ends within about 3 s.
            withTimeoutOrNull(2_000) { try { port.admit("end", invitation) } catch (e: Exception) {} }
            if (signalPeer) withTimeoutOrNull(1_000) { try { port.signal(invitation, "end") } catch (e: Exception) {} }
        } finally {
            deferred.complete(Unit)
        }
    }
}
