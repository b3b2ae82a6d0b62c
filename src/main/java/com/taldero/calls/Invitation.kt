package com.taldero.calls

data class Invitation(val id: String, val room: String, val peer: String, val device: String, val permit: String, val sdp: String, val expiresAt: Long)
