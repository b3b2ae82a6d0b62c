/*
 * An IOException with a fixed message, signalling that native admission cannot proceed.
 */
package com.taldero.calls.session

import java.io.IOException

class NativeAdmissionUnavailable : IOException("Native admission unavailable")
