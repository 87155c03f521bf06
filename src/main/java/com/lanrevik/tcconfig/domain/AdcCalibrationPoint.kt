package com.lanrevik.tcconfig.domain

/**
 * Represents a single ADC calibration step.
 */
data class AdcCalibrationPoint(
    val index: Int,
    val targetMv: String,
    val rawCount: String = "---"
)
