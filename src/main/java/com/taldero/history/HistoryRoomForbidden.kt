/*
 * The history server refuses one room to this grant.
 */
package com.taldero.history

class HistoryRoomForbidden : Exception()
