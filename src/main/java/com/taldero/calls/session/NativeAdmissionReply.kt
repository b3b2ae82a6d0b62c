/*
 * A raw admission response holding the HTTP status and the body bytes; instances compare by
 * identity.
 */
package com.taldero.calls.session

class NativeAdmissionReply(val status: Int, val body: ByteArray) {
}
