/*
 * Stand-in for the servers the app talks to, which can't be had here: the Matrix homeserver, call
 * signalling and history server (chat.callhost.example) and the web app's server with its call
 * admission service and release descriptor (www.callhost.example). One okhttp MockWebServer on
 * 127.0.0.1:443 answers both names over TLS with a certificate from okhttp-tls; the JVM reaches
 * the names through the hosts file and trusts the certificate through the trust store that
 * surefire names. Everything it answers comes from the state below, which the peer side (the
 * tests and the start) fills: accounts, calls, room events, history grants and rooms, a release.
 */
package com.taldero.stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StubServer : Closeable {
    class Call(val id: String, val room: String, val caller: String, val callee: String, var permit: String) {
        var phase = "preparing"
        var selected: String? = null
        val proof: String = UUID.randomUUID().toString().replace("-", "").repeat(2).take(43)
    }

    private val server = MockWebServer()
    private val accounts = mutableMapOf<String, Pair<String, String>>()
    private val rooms = mutableMapOf<String, MutableList<JSONObject>>()
    private val transactions = mutableMapOf<String, String>()
    private val calls = mutableMapOf<String, Call>()
    private val grants = mutableMapOf<String, String>()
    private val historyRooms = mutableMapOf<String, MutableList<JSONObject>>()
    private val forbidden = mutableSetOf<String>()
    private val streams = mutableListOf<WebSocket>()
    private var release: JSONObject? = null
    private var releaseBytes = ByteArray(0)
    val admissions = mutableListOf<JSONObject>()
    // When set, the next check is answered two seconds late, as by a slow admission service.
    @Volatile var slowCheck = false

    init {
        // HTTP/1.1 keeps the Host header, which tells the two server names apart.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) {
                try {
                    route(request)
                } catch (error: Exception) {
                    json(400, JSONObject().put("error", error.toString()))
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    // The peer side's part.
    @Synchronized fun account(token: String, user: String, device: String) { accounts[token] = user to device }
    @Synchronized fun call(id: String, room: String, caller: String, callee: String, permit: String) = Call(id, room, caller, callee, permit).also { calls[id] = it; rooms.getOrPut(room) { mutableListOf() } }
    @Synchronized fun events(room: String): List<JSONObject> = rooms[room].orEmpty().map { JSONObject(it.toString()) }
    @Synchronized fun post(room: String, sender: String, content: JSONObject): String = store(room, sender, "com.taldero.call.signal", content)
    @Synchronized fun grantHistory(capability: String, actor: String) { grants[capability] = actor }
    @Synchronized fun historyEvent(room: String, sender: String, content: JSONObject, type: String = "m.room.message", redacts: String? = null): String {
        val events = historyRooms.getOrPut(room) { mutableListOf() }
        val id = "$" + UUID.randomUUID().toString().replace("-", "")
        events += JSONObject().put("event_id", id).put("type", type).put("sender", sender).put("room_id", room)
            .put("origin_server_ts", System.currentTimeMillis()).put("content", content).apply { redacts?.let { put("redacts", it) } }
        return id
    }
    @Synchronized fun forbid(room: String) { forbidden += room }
    @Synchronized fun hint(certificate: Boolean) { streams.forEach { it.send(JSONObject().put("type", if (certificate) "certificate" else "hint").toString()) } }
    @Synchronized fun publishRelease(versionCode: Long, name: String, bytes: ByteArray) {
        releaseBytes = bytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        release = JSONObject().put("versionCode", versionCode).put("name", name).put("bytes", bytes.size).put("sha256", sha)
            .put("url", "https://www.callhost.example/app-v72/android/mente-uno-$versionCode.apk")
    }
    @Synchronized fun tamperRelease() { releaseBytes = releaseBytes.copyOf().also { it[0] = (it[0] + 1).toByte() } }

    private fun route(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val host = request.getHeader("Host")?.substringBefore(":")
        if (host == "www.callhost.example") {
            return when {
                path == "/chat/llamadas/nativa" && request.method == "POST" -> admission(accounts[bearer] ?: return json(401, JSONObject()), JSONObject(request.body.readUtf8()))
                path == "/app-v72/android/release.json" -> release?.let { json(200, it) } ?: json(404, JSONObject())
                release != null && path == java.net.URI(release!!.getString("url")).path -> MockResponse().setBody(Buffer().write(releaseBytes))
                else -> json(404, JSONObject())
            }
        }
        if (path.startsWith("/native-history")) return history(request, path, grants[bearer])
        val (user, device) = accounts[bearer] ?: return json(401, JSONObject().put("errcode", "M_UNKNOWN_TOKEN"))
        if (path == "/_matrix/client/v3/account/whoami") return json(200, JSONObject().put("user_id", user).put("device_id", device))
        val parts = path.split("/").map { URLDecoder.decode(it, "UTF-8") }
        // /_matrix/client/v3/rooms/{room}/messages and /send/{type}/{txn}
        val room = parts.getOrNull(5) ?: return json(404, JSONObject())
        // Any valid token may read or write any room the stub knows, with no membership check; a
        // homeserver answers M_FORBIDDEN to a user who is not in the room.
        val events = rooms[room] ?: return json(403, JSONObject().put("errcode", "M_FORBIDDEN"))
        if (parts.getOrNull(6) == "send" && request.method == "PUT") {
            val key = "$user|$room|${parts[8]}"
            val id = transactions.getOrPut(key) { store(room, user, parts[7], JSONObject(request.body.readUtf8())) }
            return json(200, JSONObject().put("event_id", id))
        }
        if (parts.getOrNull(6) != "messages") return json(404, JSONObject())
        // Backward paging here always returns an empty chunk, with start set to the room's current
        // end, whereas a homeserver returns the earlier events.
        if (url.queryParameter("dir") == "b") return json(200, JSONObject().put("start", "s${events.size}").put("chunk", JSONArray()))
        // This stub requires from and parses it as s plus an index, so a missing from fails with a
        // 400 from the dispatcher; the Matrix client API lets from be omitted and treats tokens as
        // opaque.
        val from = url.queryParameter("from")!!.removePrefix("s").toInt()
        val types = url.queryParameter("filter")?.let { JSONObject(it).optJSONArray("types") }
        val limit = url.queryParameter("limit")?.toInt() ?: 10
        val page = events.drop(from).take(limit)
        // Only the filter's types list is applied, and only after limit events have been taken, so
        // a page can hold fewer matches than limit; a homeserver applies the whole
        // RoomEventFilter, including not_types and senders.
        val chunk = page.filter { event -> types == null || (0 until types.length()).any { types.getString(it) == event.getString("type") } }
        // end is always present here, even on an empty page, whereas a homeserver omits it once no
        // further events are available.
        return json(200, JSONObject().put("start", "s$from").put("end", "s${from + page.size}").put("chunk", JSONArray(chunk)))
    }

    private fun store(room: String, sender: String, type: String, content: JSONObject): String {
        val id = "$" + UUID.randomUUID().toString().replace("-", "")
        rooms.getOrPut(room) { mutableListOf() } += JSONObject().put("event_id", id).put("type", type).put("sender", sender)
            .put("room_id", room).put("origin_server_ts", System.currentTimeMillis()).put("content", content)
        return id
    }

    // The call admission service: it admits a participant of a call it knows and moves the call
    // through preparing, ringing, connected and ended. An outgoing call is connected to the first
    // callee device whose answer stands in the room.
    private fun admission(account: Pair<String, String>, body: JSONObject): MockResponse {
        admissions += JSONObject(body.toString()).put("user", account.first)
        val call = calls[body.getString("call")] ?: return json(404, JSONObject())
        val (user, device) = account
        if (user !in setOf(call.caller, call.callee) || body.getString("room") != call.room || body.getString("permit") != call.permit ||
            !body.getString("native_context").matches(Regex("[A-Za-z0-9_-]{43}")) || call.phase == "ended" && body.getString("action") != "end"
        ) return json(403, JSONObject())
        when (body.getString("action")) {
            "accept" -> { check(user == call.callee); call.phase = "connected"; call.selected = device }
            "ring" -> if (call.phase == "preparing") call.phase = "ringing"
            "check" -> if (user == call.caller && call.selected == null) {
                rooms[call.room].orEmpty().firstOrNull { event ->
                    event.getString("sender") == call.callee && event.getJSONObject("content").let { it.optString("kind") == "answer" && it.optString("call_id") == call.id }
                }?.let { answer -> call.selected = answer.getJSONObject("content").getString("device"); call.phase = "connected" }
            }
            "restore" -> if (body.getString("projection_proof") != call.proof || call.phase != "connected") return json(403, JSONObject())
            "end" -> call.phase = "ended"
        }
        return json(200, JSONObject().put("allowed", true).put("phase", call.phase).put("selected_device", call.selected ?: JSONObject.NULL)
            .put("permit", call.permit).put("ice", JSONObject().put("iceServers", JSONArray().put(JSONObject().put("urls", "turn:chat.callhost.example:3478")
                .put("username", call.id).put("credential", call.permit)))))
            .apply { if (body.getString("action") == "check" && slowCheck) { slowCheck = false; setHeadersDelay(2, TimeUnit.SECONDS) } }
    }

    // The history server: an inventory of the grant's rooms with their revisions, pages of a
    // room's events by position, and the push stream.
    private fun history(request: RecordedRequest, path: String, actor: String?): MockResponse {
        actor ?: return json(401, JSONObject())
        if (path.startsWith("/native-history-push/")) return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) { synchronized(this@StubServer) { streams += webSocket } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { synchronized(this@StubServer) { streams -= webSocket }; webSocket.close(1000, null) }
        })
        if (path == "/native-history/v1/rooms") {
            return json(200, JSONObject().put("rooms", JSONArray(historyRooms.map { (room, events) -> JSONObject().put("room", room).put("revision", events.size) })))
        }
        val room = URLDecoder.decode(path.split("/")[4], "UTF-8")
        val events = historyRooms[room] ?: return json(404, JSONObject())
        if (room in forbidden) return json(403, JSONObject())
        val url = request.requestUrl!!
        val limit = url.queryParameter("limit")!!.toInt()
        val from = url.queryParameter("from")?.removePrefix("h")?.toInt()
        return if (url.queryParameter("dir") == "b") {
            val top = from ?: events.size
            val low = maxOf(0, top - limit)
            json(200, JSONObject().put("start", "h$top").put("end", if (low == 0) JSONObject.NULL else "h$low").put("chunk", JSONArray(events.subList(low, top).asReversed())))
        } else {
            val start = from ?: events.size
            val page = events.drop(start).take(limit)
            json(200, JSONObject().put("start", "h$start").put("end", if (page.isEmpty()) JSONObject.NULL else "h${start + page.size}").put("chunk", JSONArray(page)))
        }
    }

    private fun json(status: Int, body: JSONObject) = MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    override fun close() {
        synchronized(this) { streams.toList() }.forEach { it.close(1000, null) }
        server.shutdown()
    }

    companion object {
        // One certificate per JVM, kept in a system property so that every Robolectric sandbox
        // serves the certificate the JVM's trust store was written with.
        @Synchronized fun certificate(): HeldCertificate {
            System.getProperty("taldero.stub.certificate")?.let { return HeldCertificate.decode(it) }
            val held = HeldCertificate.Builder().addSubjectAlternativeName("chat.callhost.example").addSubjectAlternativeName("www.callhost.example").build()
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stub", held.certificate) }
            val file = File(System.getProperty("javax.net.ssl.trustStore"))
            file.parentFile.mkdirs()
            file.outputStream().use { trust.store(it, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()) }
            System.setProperty("taldero.stub.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
            return held
        }
    }
}
