package com.lanrevik.tcconfig.domain

/**
 * Represents a single DAC calibration step.
 */
data class DacCalibrationPoint(
    val index: Int,
    val targetMa: Double,
    val rawCount: Long = 0,
    val measuredMa: String = "",
    val state: DacPointState = DacPointState.IDLE
)
