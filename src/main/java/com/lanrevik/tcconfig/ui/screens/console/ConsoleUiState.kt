/*
 * Immutable snapshot of the console screen: connection flag, log lines, input draft, and command
 * history with its cursor.
 */
package com.lanrevik.tcconfig.ui.screens.console

data class ConsoleUiState(
    val isConnected: Boolean = false,
    val logs: List<String> = emptyList(),
    val inputText: String = "",
    val commandHistory: List<String> = emptyList(),
    val historyIndex: Int = -1,
)
