/*
 * Signals a lost call authorization as an IllegalStateException with a fixed message.
 */
package com.taldero.calls

internal class CallAuthorizationLost :
    IllegalStateException("Call authorization lost")
