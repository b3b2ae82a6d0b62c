/*
 * An admission client tied to one endpoint: any other endpoint fails require, and the request is
 * built from the body alone before it goes to the call HTTP client; close is delegated too.
 */
package com.taldero.calls.session

class NativeAdmissionHttps(
    private val http: NativeCallHttp = NativeCallHttps()
) : NativeAdmissionHttp {
    override suspend fun post(
        endpoint: String,
        bearer: String,
        body: ByteArray
    ): NativeAdmissionReply {
        require(endpoint == CallSessionPolicy.ADMISSION_ENDPOINT + "/nativa")
        return http.request(NativeCallRequest.admission(body), bearer)
    }

    override fun close() = http.close()
}
