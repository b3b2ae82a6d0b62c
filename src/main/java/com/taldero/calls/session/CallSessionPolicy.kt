/*
 * Guards call setup by throwing IllegalArgumentException when a user id, device, room, call id,
 * mode or frame origin falls outside fixed patterns on a single host.
 */
package com.taldero.calls.session

import java.net.URI

object CallSessionPolicy {
    const val CHAT_ORIGIN = "https://chat.callhost.example"
    const val MATRIX_ORIGIN = "https://chat.callhost.example"
    const val ADMISSION_ENDPOINT = "https://www.callhost.example/chat/llamadas"
    private val identity = Regex("""^@(cliente|administrador)_[1-9][0-9]*:chat\.callhost\.example$""")
    private val room = Regex("""^![A-Za-z0-9_-]+:chat\.callhost\.example$""")

    /**
     * Device ids must be non-blank, at most 128 chars and free of control characters.
     */
    fun requireIdentity(user: String, device: String) {
        if (!identity.matches(user) ||
            device.isBlank() ||
            device.length > 128 ||
            device.any(Char::isISOControl)
        ) {
            throw IllegalArgumentException("Invalid call identity")
        }
    }

    fun requireBinding(
        user: String,
        peer: String,
        roomId: String,
        callId: String,
        mode: String
    ) {
        // Re-checks the user id; the fixed device argument only has to meet the device rules.
        requireIdentity(user, "binding")
        if (!identity.matches(peer) ||
            user == peer ||
            !room.matches(roomId) ||
            !Regex("""[A-Za-z0-9_-]{1,128}""").matches(callId) ||
            mode !in setOf("audio", "video")
        ) {
            throw IllegalArgumentException("Invalid call binding")
        }
        // A call must pair one administrator with one client
        if (user.startsWith("@administrador_") == peer.startsWith("@administrador_")) {
            throw IllegalArgumentException("Call roles forbidden")
        }
    }

    /**
     * Accepts only a subframe whose origin is exactly https on the chat host, with no port,
     * credentials, path, query or fragment; a main frame always fails.
     */
    fun requireChatFrame(origin: String, isMainFrame: Boolean) {
        val uri = URI(origin)
        if (isMainFrame ||
            uri.scheme != "https" ||
            uri.host != "chat.callhost.example" ||
            uri.port != -1 ||
            uri.rawUserInfo != null ||
            !uri.rawPath.isNullOrEmpty() ||
            uri.rawQuery != null ||
            uri.rawFragment != null
        ) {
            throw IllegalArgumentException("Untrusted call frame")
        }
    }
}
