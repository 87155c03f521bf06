/*
 * Holds the DAC calibration screen's state as one immutable snapshot.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import com.lanrevik.tcconfig.domain.DacCalibrationPoint

/**
 * The default points are indexed 1..9 with targets from 4.0 to 20.0 in steps of 2.0, so index 5
 * gives 12.0.
 */
data class DacCalUiState(
    val isCalModeActive: Boolean = false,
    val currentPointIndex: Int = 1,
    val points: List<DacCalibrationPoint> = (1..9).map { DacCalibrationPoint(index = it, targetMa = it * 2.0 + 2.0) },
    val jogStep: Long = 1000L,
    val isTransacting: Boolean = false,
    val isConnected: Boolean = false,
    val feedbackMessage: String? = null
)
