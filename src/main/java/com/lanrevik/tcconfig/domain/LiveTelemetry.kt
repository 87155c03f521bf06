package com.lanrevik.tcconfig.domain

/**
 * Real-time telemetry data from the device.
 */
data class LiveTelemetry(
    val tcTemp: String = "--.--",
    val cjcTemp: String = "--.--",
    val faultCode: String = "0",
    val timestamp: String = ""
)
