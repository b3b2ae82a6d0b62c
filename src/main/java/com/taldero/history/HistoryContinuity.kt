/*
 * Keeps a per-room copy of event history in a checkpoint store up to date from a read port, one
 * run at a time under a mutex. A run reads the room inventory, drops checkpoints for rooms no
 * longer listed, and visits rooms with the lowest stored revision first. Each room first pages
 * backward until its initial fill ends, then pages forward until an empty page shows it has caught
 * up to the listed revision. The store's fence is checked again after each external call, so a run
 * that began under an older fence returns STALE instead of writing further.
 */
package com.taldero.history

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class HistoryContinuity(
    private val port: HistoryReadPort,
    private val store: HistoryCheckpointStore,
    private val clock: () -> Long = System::currentTimeMillis,
    private val maximumPages: Int = 32
) {
    private val lock = Mutex()
    /**
     * Losing authorization anywhere in the run revokes the fence and returns REVOKED. Other errors
     * are held until every room has had its turn.
     */
    suspend fun run(fence: HistoryFence): HistoryRun = lock.withLock {
        try {
            if (store.current() != fence) return HistoryRun.STALE
            // The page budget is shared by every room of one run
            var pages = maximumPages
            val revisions = port.inventory()
            if (store.current() != fence) return HistoryRun.STALE
            require(revisions.size <= 512 && revisions.map { it.room }.distinct().size == revisions.size)
            store.retain(fence, revisions.map { it.room }.toSet())
            // Rooms with no checkpoint sort as -1 and go first. For example, rooms with stored
            // revisions 5, none and 2 are visited in the order none, 2, 5.
            val ordered = revisions.sortedBy { store.get(fence, it.room)?.revision ?: -1L }
            var pending = false
            var recoverable: Exception? = null
            for (listed in ordered) {
                require(listed.revision >= 0 && listed.room.matches(Regex("![A-Za-z0-9_-]+:chat\\.callhost\\.example")))
                var checkpoint = store.get(fence, listed.room) ?: HistoryCheckpoint(listed.room)
                // A room already caught up at its listed revision is skipped and uses no pages.
                if (checkpoint.caughtUp && checkpoint.revision == listed.revision) continue
                val cursors = mutableSetOf<Pair<Boolean, String?>>()
                var fetches = 0
                try {
                    // Each room gets at most 8 fetches, drawn from the shared budget. With the
                    // default of 32, a fifth room that needs eight fetches gets none and stays
                    // pending.
                    while (pages > 0 && fetches < 8) {
                        val fillGap = !checkpoint.initialDone
                        // The initial fill walks the backward cursor, later runs follow the forward cursor
                        val request = if (fillGap) checkpoint.backward else checkpoint.forward
                        // A repeated pair of direction and cursor means the server sent back a
                        // cursor this room already requested. The loop stops through the generic
                        // handler below.
                        if (!cursors.add(fillGap to request)) throw IllegalStateException("HISTORY_CURSOR_CYCLE")
                        pages--; fetches++
                        val page = port.page(listed.room, request, fillGap, 100)
                        if (store.current() != fence) return HistoryRun.STALE
                        validate(page)
                        // Events older than seven days are dropped
                        val retention = clock() - 604_800_000L
                        val outsideRetention = page.events.any { it.timestamp < retention }
                        // Backward pages arrive newest first, so they are reversed and placed
                        // before the stored events. Forward pages are appended, which keeps the
                        // events in ascending order.
                        val total = if (fillGap) page.events.asReversed() + checkpoint.events else checkpoint.events + page.events
                        val byId = LinkedHashMap<String, HistoryEvent>()
                        // Each id keeps the position where it first appeared but takes the value
                        // of its last occurrence.
                        total.forEach { if (it.timestamp >= retention) byId[it.id] = it }
                        val unique = redact(byId.values.toList())
                        require(unique.size <= 10_000)
                        require(unique.sumOf { it.json.toByteArray().size.toLong() } <= 10_485_760L)
                        checkpoint = if (fillGap) {
                            // The initial fill ends on an empty page, a missing end cursor, or a
                            // page that reaches past retention. The forward cursor is taken only
                            // from the first backward page.
                            val complete = page.events.isEmpty() || page.end == null || outsideRetention
                            check(complete || page.end != request) { "HISTORY_CURSOR_CYCLE" }
                            checkpoint.copy(events = unique, forward = checkpoint.forward ?: page.start, backward = page.end, initialDone = complete, caughtUp = false, boundary = if (outsideRetention) "retention" else "start")
                        } else {
                            val complete = page.events.isEmpty()
                            check(complete || (page.end != null && page.end != request)) { "HISTORY_CURSOR_CYCLE" }
                            checkpoint.copy(
                                revision = if (complete) listed.revision else checkpoint.revision,
                                events = unique,
                                forward = page.end ?: page.start,
                                initial = false,
                                caughtUp = complete
                            )
                        }
                        if (!store.put(fence, checkpoint)) return HistoryRun.STALE
                        if (checkpoint.caughtUp) break
                    }
                    // The room stays pending when its fetch cap or the shared budget runs out
                    // before it catches up.
                    if (!checkpoint.caughtUp || checkpoint.revision != listed.revision) pending = true
                } catch (_: HistoryRoomForbidden) {
                    // A forbidden room loses its checkpoint, and the run continues with the next
                    // room.
                    store.remove(fence, listed.room)
                } catch (e: HistoryAuthorizationLost) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the last of these errors is kept, and it is rethrown after the loop.
                    recoverable = e
                }
                if (store.current() != fence) return HistoryRun.STALE
            }
            recoverable?.let { throw it }
            return if (pending) HistoryRun.PENDING else HistoryRun.COMPLETE
        } catch (_: HistoryAuthorizationLost) {
            store.revoke(fence)
            return HistoryRun.REVOKED
        }
    }

    private fun redact(events: List<HistoryEvent>): List<HistoryEvent> {
        // Maps each redaction's target id to the redaction event. When content.redacts is blank or
        // absent, the top-level redacts field is used instead.
        val redacted = events.mapNotNull { event ->
            val json = JSONObject(event.json)
            if (json.optString("type") != "m.room.redaction") return@mapNotNull null
            val target = json.optJSONObject("content")?.optString("redacts")?.takeIf(String::isNotBlank)
                ?: json.optString("redacts")
            target.takeIf { it.startsWith("$") }?.let { it to json }
        }.toMap()
        return events.map { event ->
            val redaction = redacted[event.id] ?: return@map event
            // A redacted event has its content emptied and the redaction stored under
            // unsigned.redacted_because. Other keys in unsigned are kept.
            val json = JSONObject(event.json).put("content", JSONObject())
            val unsigned = json.optJSONObject("unsigned") ?: JSONObject()
            unsigned.put("redacted_because", redaction)
            json.put("unsigned", unsigned)
            event.copy(json = json.toString())
        }
    }

    private fun validate(page: HistoryPage) {
        // Limits cursor length, event count, id form and size, and per-event JSON size before any
        // page data is merged.
        require(page.start.isNotBlank() && page.start.length <= 2048 && (page.end?.length ?: 0) <= 2048 && page.events.size <= 100)
        page.events.forEach {
            require(it.id.startsWith("$") && it.id.length <= 512 && it.timestamp > 0)
            require(it.json.toByteArray().size <= 131_072)
        }
    }
}
