/*
 * Transport that sends a native call request authorized by a bearer token.
 */
package com.taldero.calls.session

import java.io.Closeable

interface NativeCallHttp : Closeable {
    suspend fun request(request: NativeCallRequest, bearer: String): NativeAdmissionReply
}
