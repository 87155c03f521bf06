package com.lanrevik.tcconfig.domain

/**
 * A single row in the TRIM calibration table.
 */
data class TrimCalibrationPoint(
    val index: Int,
    val trueRefTemp: String = "",
    val measuredTemp: Double? = null,
    val state: TrimPointState = TrimPointState.IDLE
)
