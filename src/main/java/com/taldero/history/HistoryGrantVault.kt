/*
 * Stores one encrypted grant in private shared preferences, sealing and opening it through
 * HistorySecretBox with a label bound to the installation id. The id is generated lazily on first
 * access and persisted. read returns null when nothing is stored or the grant is unusable.
 */
package com.taldero.history

import android.content.Context
import java.util.UUID
import org.json.JSONObject

class HistoryGrantVault(context: Context, private val box: HistorySecretBox) {
    private val prefs = context.getSharedPreferences("native-history", Context.MODE_PRIVATE)

    /**
     * Written with commit so that later reads see the same generated id.
     */
    val installation: String
        get() = prefs.getString("installation", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation", it).commit()
        }

    fun read(): HistoryGrant? {
        val stored = prefs.getString("grant", null) ?: return null
        return try {
            val value = box.open(stored, "grant:$installation")
            // A grant from another installation reads as null, but it stays stored because only
            // exceptions trigger clear.
            HistoryGrant.parse(JSONObject(value)).takeIf { it.installation == installation }
        } catch (_: Exception) {
            // A failure to open, a JSON error or a failed init check wipes the stored grant.
            clear()
            null
        }
    }

    fun write(grant: HistoryGrant) {
        // Rejects a grant from another installation before anything is written.
        require(grant.installation == installation)
        // check throws IllegalStateException when commit reports failure, so a failed write is
        // never silent.
        check(
            prefs.edit()
                .putString("grant", box.seal(grant.json().toString(), "grant:$installation"))
                .commit(),
        )
    }

    fun clear() {
        check(prefs.edit().remove("grant").commit())
    }
}
