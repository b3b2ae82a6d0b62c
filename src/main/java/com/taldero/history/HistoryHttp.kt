/*
 * Reads the history server on the Matrix host over OkHttp, with the grant's capability as bearer.
 * The inventory lists the rooms and their revisions, and pages follow Matrix's messages shape
 * (start, end, chunk). A 401 anywhere means the grant is no longer valid, a 403 on a room means
 * that room is forbidden, and any other failure is an IOException the runtime retries.
 */
package com.taldero.history

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

class HistoryHttp(private val grant: HistoryGrant, private val client: OkHttpClient) : HistoryReadPort {
    override suspend fun inventory(): List<HistoryRoomRevision> {
        val rooms = get(ORIGIN.toHttpUrl().newBuilder().addPathSegments("native-history/v1/rooms").build().toString(), null).getJSONArray("rooms")
        return (0 until rooms.length()).map { rooms.getJSONObject(it).let { room -> HistoryRoomRevision(room.getString("room"), room.getLong("revision")) } }
    }

    override suspend fun page(room: String, cursor: String?, backward: Boolean, limit: Int): HistoryPage {
        val url = ORIGIN.toHttpUrl().newBuilder()
            .addPathSegments("native-history/v1/rooms").addPathSegment(room).addPathSegment("messages")
            .addQueryParameter("dir", if (backward) "b" else "f")
            .addQueryParameter("limit", limit.toString())
            .apply { cursor?.let { addQueryParameter("from", it) } }
            .build()
        val reply = get(url.toString(), room)
        val chunk = reply.getJSONArray("chunk")
        val events = (0 until chunk.length()).map {
            val event = chunk.getJSONObject(it)
            HistoryEvent(event.getString("event_id"), event.getLong("origin_server_ts"), event.toString())
        }
        return HistoryPage(reply.getString("start"), reply.optString("end").takeUnless { reply.isNull("end") || it.isEmpty() }, events)
    }

    private suspend fun get(url: String, room: String?): JSONObject {
        val request = Request.Builder().url(url).header("Authorization", "Bearer ${grant.capability}").build()
        client.newCall(request).await().use { response ->
            if (response.code == 401) throw HistoryAuthorizationLost()
            if (response.code == 403 && room != null) throw HistoryRoomForbidden()
            if (response.code != 200) throw IOException("History server answered ${response.code}")
            return JSONObject(response.body!!.string())
        }
    }

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = continuation.resume(response)
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
        })
    }

    private companion object {
        const val ORIGIN = "https://chat.callhost.example"
    }
}
