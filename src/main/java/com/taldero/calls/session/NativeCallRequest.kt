/*
 * Builds fixed request descriptions for the HTTPS client. Each factory fixes the endpoint, the
 * method, a body size limit and a reply byte cap. Room IDs, cursors and filters are
 * percent-encoded into the URL.
 */
package com.taldero.calls.session

import com.taldero.calls.SignalCursor
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class NativeCallRequest private constructor(
    val endpoint: String,
    val method: String,
    val body: ByteArray?,
    val maximumReply: Int
) {
    companion object {
        fun admission(body: ByteArray) = NativeCallRequest(
            CallSessionPolicy.ADMISSION_ENDPOINT + "/nativa",
            "POST",
            body.also { require(it.size <= 8_192) },
            32_768
        )

        fun whoami() = NativeCallRequest("${CallSessionPolicy.MATRIX_ORIGIN}/_matrix/client/v3/account/whoami", "GET", null, 16_384)

        fun anchor(room: String): NativeCallRequest {
            requireRoom(room)
            // Asks for zero events going backward, so only pagination data comes back.
            return NativeCallRequest("${CallSessionPolicy.MATRIX_ORIGIN}/_matrix/client/v3/rooms/${encode(room)}/messages?dir=b&limit=0", "GET", null, 16_384)
        }

        fun page(room: String, cursor: SignalCursor): NativeCallRequest {
            requireRoom(room)
            // Limits the page to the call signal event type.
            val filter = JSONObject().put("types", JSONArray().put("com.taldero.call.signal")).toString()
            return NativeCallRequest(
                "${CallSessionPolicy.MATRIX_ORIGIN}/_matrix/client/v3/rooms/${encode(room)}/messages?dir=f&limit=128&from=${encode(cursor.value)}&filter=${encode(filter)}",
                "GET",
                null,
                1_048_576
            )
        }

        fun send(room: String, transaction: String, body: ByteArray): NativeCallRequest {
            requireRoom(room)
            // The transaction ID can go into the path without encoding because of its pattern. The
            // body may be at most 131072 bytes.
            require(Regex("[A-Za-z0-9_-]{1,128}").matches(transaction) && body.size <= 131_072)
            return NativeCallRequest(
                "${CallSessionPolicy.MATRIX_ORIGIN}/_matrix/client/v3/rooms/${encode(room)}/send/com.taldero.call.signal/$transaction",
                "PUT",
                body,
                16_384
            )
        }

        /**
         * A room must be `!`, then one or more letters, digits, `_` or `-`, then the fixed server
         * suffix.
         */
        private fun requireRoom(room: String) = require(Regex("![A-Za-z0-9_-]+:chat\\.callhost\\.example").matches(room))
        /**
         * URLEncoder turns a space into `+`, so "a b" becomes "a%20b" here. A literal `+` is
         * already `%2B` and is not changed.
         */
        private fun encode(value: String) = URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }
}
