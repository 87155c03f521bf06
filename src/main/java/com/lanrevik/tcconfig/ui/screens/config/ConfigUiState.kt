/*
 * Immutable snapshot of the configuration screen: editable fields kept as raw strings (defaults
 * PT100, wire mode 3, over-range 10), plus unlock state, device status and transaction feedback.
 */
package com.lanrevik.tcconfig.ui.screens.config

import com.lanrevik.tcconfig.domain.DeviceStatus

data class ConfigUiState(
    val sensorType: String = "PT100",
    val wireMode: String = "3",
    val rangeMin: String = "",
    val rangeMax: String = "",
    val overRange: String = "10",
    val pin: String = "",
    val newPin: String = "",
    
    val isUnlocked: Boolean = false,
    val deviceStatus: DeviceStatus = DeviceStatus(),
    
    // UI Progress/Feedback
    val isTransacting: Boolean = false,
    val feedbackMessage: String? = null,
    val isConnected: Boolean = false
)
