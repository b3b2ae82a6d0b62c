/*
 * Holds a history grant that is validated on construction, converts it to and from JSONObject, and
 * exposes its actor and generation as a fence. Direct construction and parse both run the init
 * checks, so every instance has passed them.
 */
package com.taldero.history

import java.net.URI
import org.json.JSONObject

data class HistoryGrant(
    val installation: String,
    val actor: String,
    val generation: Long,
    val capability: String,
    val stream: String,
    val expiresAt: Long,
) {
    init {
        // Thirty-six lowercase hex digits and hyphens, the shape of UUID.randomUUID().toString()
        // used by the vault.
        require(installation.matches(Regex("[a-f0-9-]{36}")))
        // For example "@cliente_42:chat.callhost.example" passes, but "_07" fails because the
        // number's first digit must be 1-9.
        require(actor.matches(Regex("@(cliente|administrador)_[1-9][0-9]*:chat\\.callhost\\.example")))
        // A generation or expiry of zero or less fails.
        require(generation > 0 && expiresAt > 0 && capability.matches(Regex("[A-Za-z0-9_-]{43}")))
        // A malformed stream throws URISyntaxException rather than IllegalArgumentException.
        val uri = URI(stream)
        // Port -1 means no port was written, so any explicit port, even 443, is rejected; query,
        // fragment and user info must be absent.
        require(
            uri.scheme == "wss" && uri.host == "chat.callhost.example" && uri.port == -1 &&
                uri.rawQuery == null && uri.rawFragment == null && uri.rawUserInfo == null,
        )
        require(uri.path.matches(Regex("/native-history-push/history[A-Za-z0-9_-]{43}/ws")))
    }

    val fence get() = HistoryFence(actor, generation)

    /**
     * Uses the key "expires_at", which parse reads back, so json and parse round-trip.
     */
    fun json(): JSONObject = JSONObject()
        .put("installation", installation)
        .put("actor", actor)
        .put("generation", generation)
        .put("capability", capability)
        .put("stream", stream)
        .put("expires_at", expiresAt)

    companion object {
        const val PROTOCOL = "taldero-native-history-v1"
        // getString and getLong throw JSONException when a key is missing.
        fun parse(value: JSONObject) = HistoryGrant(
            installation = value.getString("installation"),
            actor = value.getString("actor"),
            generation = value.getLong("generation"),
            capability = value.getString("capability"),
            stream = value.getString("stream"),
            expiresAt = value.getLong("expires_at"),
        )
    }
}
