/*
 * Declares a bare exception type carrying no message, cause or extra data.
 */
package com.taldero.history

class HistoryAuthorizationLost : Exception()
