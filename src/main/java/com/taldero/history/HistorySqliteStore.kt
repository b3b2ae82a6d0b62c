/*
 * Keeps history checkpoints in SQLite, one row per fence and room, each sealed at rest with
 * HistorySecretBox under a label naming its fence and room. One row records the active fence:
 * put refuses any other, and revoke, retain and remove delete rows. certified and isCertified read
 * a caught-up checkpoint back from the database and open it at the stored revision; reconcile
 * drops rows of other fences and rows that no longer open.
 */
package com.taldero.history

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class HistorySqliteStore(context: Context, private val box: HistorySecretBox) : HistoryCacheStore {
    private val helper = object : SQLiteOpenHelper(context, "native-history.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // The CHECK on id keeps the fence table to at most one row, so there is only ever one
            // active fence, and activate overwrites it in place instead of adding a second row.
            db.execSQL("CREATE TABLE fence (id INTEGER PRIMARY KEY CHECK (id = 1), actor TEXT NOT NULL, generation INTEGER NOT NULL)")
            // The primary key gives one checkpoint per actor, generation and room, and put's
            // replace overwrites it. Revision and caught_up also sit unsealed beside the sealed
            // text, so a certified read can reject a row before opening it and then compare the
            // opened content with these columns.
            db.execSQL("CREATE TABLE checkpoint (actor TEXT NOT NULL, generation INTEGER NOT NULL, room TEXT NOT NULL, revision INTEGER NOT NULL, caught_up INTEGER NOT NULL, sealed TEXT NOT NULL, PRIMARY KEY (actor, generation, room))")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
    /**
     * Each access asks the helper for its writable database; the first open creates the file and
     * runs onCreate, and later calls reuse the open connection.
     */
    private val db get() = helper.writableDatabase

    @Synchronized
    fun activate(fence: HistoryFence) {
        // Replacing row 1 switches the active fence. Rows stored under the previous fence stay
        // until revoke or reconcile deletes them.
        db.insertWithOnConflict("fence", null, ContentValues().apply {
            put("id", 1)
            put("actor", fence.actor)
            put("generation", fence.generation)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // With no active fence this is a fence that owns no rows.
    @Synchronized
    override fun current(): HistoryFence =
        db.rawQuery("SELECT actor, generation FROM fence WHERE id = 1", null).use {
            if (it.moveToFirst()) HistoryFence(it.getString(0), it.getLong(1)) else HistoryFence("", 0L)
        }

    @Synchronized
    override fun get(fence: HistoryFence, room: String): HistoryCheckpoint? = read(fence, room, false)

    @Synchronized
    override fun put(fence: HistoryFence, value: HistoryCheckpoint): Boolean {
        // A put for any fence other than the stored one writes nothing and returns false. With no
        // active fence, current() is the empty fence, so every put for a real fence is refused.
        if (current() != fence) return false
        db.insertWithOnConflict("checkpoint", null, ContentValues().apply {
            put("actor", fence.actor)
            put("generation", fence.generation)
            put("room", value.room)
            put("revision", value.revision)
            put("caught_up", if (value.caughtUp) 1 else 0)
            // Sealing under the fence-and-room label ties the text to its row. For actor "@a",
            // generation 2 and room "!r" the label is "checkpoint:@a:2:!r", and the text only
            // opens under that same label.
            put("sealed", box.seal(encode(value).toString(), label(fence, value.room)))
        }, SQLiteDatabase.CONFLICT_REPLACE)
        return true
    }

    @Synchronized
    override fun retain(fence: HistoryFence, rooms: Set<String>) {
        // Removes each stored room of this fence that is missing from the given set; an empty set
        // clears all of the fence's checkpoints. The nested calls run on the same thread, so the
        // reentrant lock already held here covers them.
        rooms(fence).filter { it !in rooms }.forEach { remove(fence, it) }
    }

    @Synchronized
    override fun remove(fence: HistoryFence, room: String) {
        db.delete("checkpoint", "actor = ? AND generation = ? AND room = ?", arrayOf(fence.actor, fence.generation.toString(), room))
    }

    @Synchronized
    override fun revoke(fence: HistoryFence) {
        // Deletes the checkpoints first, then the fence row only if it matches. Revoking a fence
        // that is not active leaves the active fence in place; revoking the active one makes
        // current() return the empty fence until activate runs again.
        db.delete("checkpoint", "actor = ? AND generation = ?", arrayOf(fence.actor, fence.generation.toString()))
        db.delete("fence", "actor = ? AND generation = ?", arrayOf(fence.actor, fence.generation.toString()))
    }

    @Synchronized
    override fun certified(fence: HistoryFence, room: String): HistoryCheckpoint =
        checkNotNull(read(fence, room, true)) { "No certified checkpoint" }

    @Synchronized
    override fun isCertified(fence: HistoryFence, room: String, revision: Long): Boolean =
        read(fence, room, true)?.revision == revision

    @Synchronized
    override fun reconcile(fence: HistoryFence) {
        // The first delete drops every row whose actor or generation differs. Then each remaining
        // room is read; a row that throws while opening or decoding, or that opens to another
        // room, becomes null through runCatching and is removed.
        db.delete("checkpoint", "actor != ? OR generation != ?", arrayOf(fence.actor, fence.generation.toString()))
        rooms(fence).filter { runCatching { read(fence, it, false) }.getOrNull() == null }.forEach { remove(fence, it) }
    }

    private fun rooms(fence: HistoryFence): List<String> =
        db.rawQuery("SELECT room FROM checkpoint WHERE actor = ? AND generation = ?", arrayOf(fence.actor, fence.generation.toString())).use {
            // The cursor starts before the first row, so moveToNext visits every row, and an empty
            // result gives an empty list.
            buildList { while (it.moveToNext()) add(it.getString(0)) }
        }

    // A certified read takes only caught-up rows and requires the opened checkpoint to carry the
    // row's revision.
    private fun read(fence: HistoryFence, room: String, certified: Boolean): HistoryCheckpoint? =
        db.rawQuery(
            "SELECT revision, caught_up, sealed FROM checkpoint WHERE actor = ? AND generation = ? AND room = ?",
            arrayOf(fence.actor, fence.generation.toString(), room),
        ).use { row ->
            if (!row.moveToFirst() || certified && row.getInt(1) != 1) return null
            val value = decode(JSONObject(box.open(row.getString(2), label(fence, room))))
            // The opened checkpoint must name the queried room. A certified read also needs its
            // own caughtUp flag and a revision equal to the unsealed column, so a row whose
            // columns disagree with its sealed content counts as absent.
            value.takeIf { it.room == room && (!certified || it.caughtUp && it.revision == row.getLong(0)) }
        }

    private fun label(fence: HistoryFence, room: String) = "checkpoint:${fence.actor}:${fence.generation}:$room"

    /**
     * Null forward and backward values are written as JSONObject.NULL, so the keys are always
     * present and decode can tell null apart from text.
     */
    private fun encode(value: HistoryCheckpoint) = JSONObject()
        .put("room", value.room)
        .put("revision", value.revision)
        .put("events", JSONArray(value.events.map { JSONObject().put("id", it.id).put("timestamp", it.timestamp).put("json", it.json) }))
        .put("forward", value.forward ?: JSONObject.NULL)
        .put("backward", value.backward ?: JSONObject.NULL)
        .put("initial", value.initial)
        .put("initialDone", value.initialDone)
        .put("caughtUp", value.caughtUp)
        .put("boundary", value.boundary)

    /**
     * The get calls throw JSONException on a missing or mistyped key. In reconcile that exception
     * marks the row for removal.
     */
    private fun decode(json: JSONObject): HistoryCheckpoint {
        val events = json.getJSONArray("events")
        return HistoryCheckpoint(
            room = json.getString("room"),
            revision = json.getLong("revision"),
            events = (0 until events.length()).map { events.getJSONObject(it).let { e -> HistoryEvent(e.getString("id"), e.getLong("timestamp"), e.getString("json")) } },
            forward = json.optString("forward").takeUnless { json.isNull("forward") },
            backward = json.optString("backward").takeUnless { json.isNull("backward") },
            initial = json.getBoolean("initial"),
            initialDone = json.getBoolean("initialDone"),
            caughtUp = json.getBoolean("caughtUp"),
            boundary = json.getString("boundary"),
        )
    }
}
