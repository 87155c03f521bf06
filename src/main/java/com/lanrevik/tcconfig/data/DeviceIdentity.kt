package com.lanrevik.tcconfig.data

/**
 * Immutable snapshot of the device's static identity.
 */
data class DeviceIdentity(
    val model: String = "—",
    val uid: String   = "—"
)
