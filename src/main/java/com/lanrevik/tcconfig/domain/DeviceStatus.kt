package com.lanrevik.tcconfig.domain

/**
 * Aggregated status of the device.
 */
data class DeviceStatus(
    val tcType: String = "?",
    val sensorType: String = "PT100",
    val wireMode: String = "3",
    val rangeMin: String = "?",
    val rangeMax: String = "?",
    val overRange: String = "?",
    val faults: String = "?",
    val adcCalPts: String = "0",
    val dacCalPts: String = "0",
    val trimCalPts: String = "0",
    val calmode: String = "?"
)
