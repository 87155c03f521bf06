/*
 * Snapshot of the monitor screen: polling flag, log history, connection, numeric telemetry.
 */
package com.lanrevik.tcconfig.ui.screens.monitor

data class MonitorUiState(
    val isPolling: Boolean = false,
    val logs: List<LogEntry> = emptyList(),
    val isConnected: Boolean = false,
    val telemetry: Map<String, Double> = emptyMap()
)
