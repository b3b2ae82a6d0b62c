/*
 * Listens on the grant's push stream, an OkHttp WebSocket to grant.stream with the capability as
 * bearer. A certificate message hints with true, any other message with false. When the server
 * closes the stream or it fails, closed is called once; closing it from here calls nothing.
 */
package com.taldero.history

import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class HistorySignalStream(
    private val grant: HistoryGrant,
    private val client: OkHttpClient,
    private val hint: (Boolean) -> Unit,
    private val closed: () -> Unit,
) : HistoryHintStream {
    private val ended = AtomicBoolean(false)
    private var socket: WebSocket? = null

    override fun open() {
        val request = Request.Builder().url(grant.stream).header("Authorization", "Bearer ${grant.capability}").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                if (ended.get()) return
                hint(runCatching { JSONObject(text).optString("type") == "certificate" }.getOrDefault(false))
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                end()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()
        })
    }

    private fun end() {
        if (ended.compareAndSet(false, true)) closed()
    }

    override fun close() {
        ended.set(true)
        socket?.close(1000, null)
        socket = null
    }
}
