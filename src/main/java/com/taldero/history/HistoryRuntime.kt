/*
 * Keeps one grant's cached room history in step with the server and decides which rooms may be
 * shown or exported. One worker coroutine, woken through a conflated channel, repeats the
 * continuity pass until a pass completes with no newer request. The hint stream, a timer and
 * network changes all feed request, which bumps a dirty counter. The authorized revision map is
 * filled only by an inventory taken while nothing changed, and every request clears it, so
 * snapshot and canExport return nothing between passes. Call start once before use.
 */
package com.taldero.history

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

import okhttp3.OkHttpClient

internal class HistoryRuntime(
	val grant: HistoryGrant,
	val store: HistoryCacheStore,
	private val client: OkHttpClient,
	val scope: CoroutineScope,
	private val state: (String) -> Unit,
	private val revoked: () -> Unit,
	portFactory: (HistoryGrant, OkHttpClient) -> HistoryReadPort = { g, c -> HistoryHttp(g, c) },
	private val streamFactory: (HistoryGrant, OkHttpClient, (Boolean) -> Unit, () -> Unit) -> HistoryHintStream =
		{ g, c, w, d -> HistorySignalStream(g, c, w, d) },
) : Closeable {
	private val closed = AtomicBoolean(false)
	// Counts refresh requests. A pass or inventory reads it before and after, so it can tell
	// whether a request arrived in between.
	private val dirty = AtomicLong(1L)
	// Starts true so the first pass reconciles the store with the fence.
	private val force = AtomicBoolean(true)
	// Conflated, so any number of requests made while the worker is busy collapse into one
	// wake-up.
	private val wake = Channel<Unit>(Channel.CONFLATED)
	@Volatile private var authorized: Map<String, Long> = emptyMap()
	val port = portFactory(grant, client)
	private val checkedPort = object : HistoryReadPort {
		override suspend fun inventory(): List<HistoryRoomRevision> {
			val observed = dirty.get()
			val rooms = port.inventory()
			// The inventory is recorded only if the runtime is open, the store still holds this
			// grant's fence and no request arrived during the fetch; otherwise authorized stays
			// empty. The lock keeps a request from clearing authorized between the check and the
			// write.
			synchronized(dirty) {
				if (!closed.get() && store.current() == grant.fence && dirty.get() == observed) {
					authorized = rooms.associate { it.room to it.revision }
				}
			}
			return rooms
		}
		override suspend fun page(
			room: String,
			cursor: String?,
			backward: Boolean,
			limit: Int,
		): HistoryPage = port.page(room, cursor, backward, limit)
	}
	private val continuity = HistoryContinuity(checkedPort, store)
	private var worker: Job? = null
	private var timer: Job? = null
	// Pending delayed reconnect of the hint stream, if any.
	private var reconnect: Job? = null
	private var reconnectAttempt = 0
	private var stream: HistoryHintStream? = null

	fun start() {
		check(worker == null && !closed.get())
		worker = scope.launch {
			var attempt = 0
			for (wake in wake) {
				while (isActive && !closed.get()) {
					val observed = dirty.get()
					try {
						if (grant.expiresAt <= System.currentTimeMillis() / 1000) throw HistoryAuthorizationLost()
						if (force.getAndSet(false)) store.reconcile(grant.fence)
						state("loading")
						when (continuity.run(grant.fence)) {
							HistoryRun.COMPLETE -> {
								state("ready")
								attempt = 0
								// Example: observed is 3, and a request during the pass makes
								// dirty 4, so the loop runs again instead of waiting for the next
								// wake-up.
								if (dirty.get() == observed) break
							}
							HistoryRun.STALE -> return@launch
							HistoryRun.REVOKED -> {
								authorized = emptyMap(); revoked(); return@launch
							}
							HistoryRun.PENDING -> delay(500)
						}
					} catch (_: HistoryAuthorizationLost) {
						store.revoke(grant.fence)
						authorized = emptyMap(); revoked(); return@launch
					} catch (error: CancellationException) {
						throw error
					} catch (_: Exception) {
						// Exponential backoff, capped at five minutes.
						state("retrying")
						// Attempt 1 waits 2 s, doubling up to 256 s from attempt 8 on; a complete
						// pass resets the count.
						attempt++
						delay((1_000L shl minOf(attempt, 8)).coerceAtMost(300_000L))
					}
				}
			}
		}
		// Forces a reconciling refresh every 15 minutes.
		timer = scope.launch {
			while (isActive && !closed.get()) {
				delay(900_000)
				request(reconcile = true)
			}
		}
		connect()
		request(reconcile = true)
	}

	fun request(reconcile: Boolean = false) {
		if (closed.get()) return
		// Cleared at once so that snapshot and canExport refuse every room until a fresh,
		// undisturbed inventory runs.
		synchronized(dirty) {
			authorized = emptyMap()
			if (reconcile) force.set(true)
			dirty.incrementAndGet()
		}
		wake.trySend(Unit)
	}

	private fun connect() {
		if (closed.get()) return
		// The old stream is closed before its replacement opens.
		stream?.close()
		val next = streamFactory(
			grant,
			client,
			{ certificate ->
				if (certificate) reconnectAttempt = 0
				// A certificate hint also resets the reconnect backoff and forces reconciliation.
				request(reconcile = certificate)
			},
			{
				scope.launch {
					// At most one delayed reconnect is pending at a time.
					if (!closed.get() && reconnect?.isActive != true) {
						reconnect = scope.launch {
							// Waits 1 s, then 2 s, 4 s and so on; attempt 6 gives 64 s, which is
							// capped to 60 s.
							val attempt = reconnectAttempt++
							delay((1_000L shl minOf(attempt, 6)).coerceAtMost(60_000L))
							reconnect = null
							if (!closed.get()) connect()
						}
					}
				}
			},
		)
		next.open()
		stream = next
	}

	fun networkAvailable() {
		scope.launch {
			if (closed.get()) return@launch
			// When the network returns, any pending backoff is skipped and the stream reconnects
			// now.
			reconnect?.cancel(); reconnect = null
			connect()
			request(reconcile = true)
		}
	}

	fun snapshot(room: String): HistoryCheckpoint? {
		// Both the cached entry and the certified checkpoint must be caught up and match the
		// authorized revision.
		if (closed.get() || store.current() != grant.fence || grant.expiresAt <= System.currentTimeMillis() / 1000) return null
		val revision = authorized[room] ?: return null
		val cached = store.get(grant.fence, room) ?: return null
		if (!cached.caughtUp || cached.revision != revision) return null
		val snapshot = store.certified(grant.fence, room) ?: return null
		return snapshot.takeIf { it.caughtUp && it.revision == revision }
	}

	fun canExport(room: String, revision: Long): Boolean =
		!closed.get() &&
			grant.expiresAt > System.currentTimeMillis() / 1000 &&
			authorized[room] == revision &&
			store.isCertified(grant.fence, room, revision)

	override fun close() {
		// compareAndSet makes teardown run only once.
		if (!closed.compareAndSet(false, true)) return
		authorized = emptyMap()
		stream?.close(); stream = null
		worker?.cancel()
		timer?.cancel()
		reconnect?.cancel()
		wake.close()
		(port as? Closeable)?.close()
		// In-flight calls are cancelled and the client's executor is shut down, so the client
		// cannot be reused.
		client.dispatcher.cancelAll()
		client.connectionPool.evictAll()
		client.dispatcher.executorService.shutdown()
		scope.cancel()
	}
}
