/*
 * An IllegalStateException with a fixed message that carries no extra state.
 */
package com.taldero.calls

class CallSignalGap : IllegalStateException("Call signal gap")
