/*
 * Runs each HTTPS call on a small daemon thread pool and hands the outcome to a suspended caller.
 * `request` checks the bearer, then schedules the blocking exchange. While the exchange runs, its
 * connection is stored in two places: one for the caller's cancellation and one in `active` for
 * `close`. The request body array is zeroed after every attempt, so a request can be sent only
 * once.
 */
package com.taldero.calls.session

import com.taldero.calls.CallAuthorizationLost
import java.io.ByteArrayOutputStream
import java.net.CookieHandler
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

internal class NativeCallHttps : NativeCallHttp {
    @Volatile private var closed = false
    private val active = ConcurrentHashMap.newKeySet<HttpsURLConnection>()
    /**
     * The pool has at most two threads and two queued tasks, and idle threads end after 15
     * seconds. When both are full, or after `close`, `execute` throws
     * `RejectedExecutionException`, which is handled at the outer catch.
     */
    private val workers = ThreadPoolExecutor(
        0,
        2,
        15,
        TimeUnit.SECONDS,
        ArrayBlockingQueue<Runnable>(2),
        { work -> Thread(work, "call-http").apply { isDaemon = true } }
    )

    override suspend fun request(request: NativeCallRequest, bearer: String): NativeAdmissionReply = suspendCancellableCoroutine { continuation ->
        val body = request.body
        // The bearer must be non-blank, at most 4096 characters, and free of whitespace and
        // control characters, so it cannot add extra header lines.
        require(bearer.isNotBlank() && bearer.length <= 4096 && bearer.none { it.isWhitespace() || it.isISOControl() })
        val activeConnection = AtomicReference<HttpsURLConnection?>()
        // Disconnecting unblocks a worker stuck in connect or read, so cancellation ends the
        // blocking I/O.
        continuation.invokeOnCancellation { activeConnection.get()?.disconnect() }
        try {
            workers.execute {
                try {
                    // Skips the work if the caller was cancelled while the task waited in the
                    // queue.
                    if (!continuation.isActive) return@execute
                    // Refuses to send the bearer while a process-wide cookie handler is installed.
                    if (closed || CookieHandler.getDefault() != null) throw CallAuthorizationLost()
                    val connection = URL(request.endpoint).openConnection() as HttpsURLConnection
                    activeConnection.set(connection)
                    active.add(connection)
                    try {
                        if (!continuation.isActive) return@execute
                        // The connection is registered before this check, so a concurrent `close`
                        // either sees it in `active` or sets `closed` first.
                        if (closed) throw CallAuthorizationLost()
                        connection.connectTimeout = 4_000
                        connection.readTimeout = 4_000
                        // A 3xx reply comes back as its status and is not followed, so the
                        // Authorization header reaches only the given endpoint.
                        connection.instanceFollowRedirects = false
                        connection.requestMethod = request.method
                        connection.doOutput = body != null
                        connection.useCaches = false
                        connection.setRequestProperty("Authorization", "Bearer $bearer")
                        if (body != null) {
                            connection.setRequestProperty("Content-Type", "application/json")
                            // Sends an exact Content-Length and streams the body without buffering
                            // a copy.
                            connection.setFixedLengthStreamingMode(body.size)
                            connection.outputStream.use { output -> output.write(body) }
                        }
                        val status = connection.responseCode
                        // `errorStream` can be null, and then the reply is empty.
                        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                        // Reads at most maximumReply + 1 bytes so an oversized reply is detected.
                        val reply = stream?.use { input ->
                            ByteArrayOutputStream().also { buffered ->
                                val chunk = ByteArray(4096)
                                // With `maximumReply` 16384 and 16384 bytes buffered, one more
                                // byte is requested; if it arrives, the size is 16385, the loop
                                // ends and the reply is rejected.
                                while (buffered.size() <= request.maximumReply) {
                                    val read = input.read(chunk, 0, minOf(chunk.size, request.maximumReply + 1 - buffered.size()))
                                    if (read < 0) break
                                    buffered.write(chunk, 0, read)
                                }
                                if (buffered.size() > request.maximumReply) throw NativeAdmissionUnavailable()
                            }.toByteArray()
                        } ?: ByteArray(0)
                        // Resumes only while active, because a cancelled continuation must not be
                        // resumed.
                        if (continuation.isActive) continuation.resume(NativeAdmissionReply(status, reply))
                    } finally {
                        active.remove(connection)
                        // Runs on every path, including failure and early return.
                        connection.disconnect()
                    }
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                } finally {
                    // Zeroes the caller's body array, even on failure.
                    body?.fill(0)
                }
            }
        } catch (error: Exception) {
            // Reached when the pool rejects the task, so the body is zeroed here instead.
            body?.fill(0)
            continuation.resumeWithException(error)
        }
    }

    /**
     * Marks the client closed before it disconnects the open connections, so workers past their
     * first check fail at the second one.
     */
    override fun close() { closed = true; active.forEach(HttpsURLConnection::disconnect); workers.shutdown() }
}
