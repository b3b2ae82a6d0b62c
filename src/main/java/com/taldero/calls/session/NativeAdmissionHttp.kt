/*
 * A closeable client that posts an admission body with a bearer token and returns the reply.
 */
package com.taldero.calls.session

import java.io.Closeable

interface NativeAdmissionHttp : Closeable {
    suspend fun post(
        endpoint: String,
        bearer: String,
        body: ByteArray
    ): NativeAdmissionReply
}
