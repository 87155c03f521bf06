/*
 * Holds the trim calibration screen's state as one immutable snapshot.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import com.lanrevik.tcconfig.domain.TrimCalibrationPoint

/**
 * Defaults to five rows indexed 1..5, each IDLE with no measurement.
 */
data class TrimCalUiState(
    val currentPointIndex: Int = 1,
    val points: List<TrimCalibrationPoint> = (1..5).map { TrimCalibrationPoint(index = it) },
    val liveTemp: Double? = null,
    val isTransacting: Boolean = false,
    val isConnected: Boolean = false,
    val feedbackMessage: String? = null
)
