/*
 * Runs the console screen by keeping a private state flow and merging it with the repository's
 * connection state to form the public uiState. Received lines and sent commands both pass through
 * appendLog, which stamps them with a time and keeps a bounded feed. Sending a command trims the
 * input, logs it, sends it, records it in history and moves the history cursor past the end.
 * navigateHistory then moves that cursor and refills the input from history.
 */
package com.lanrevik.tcconfig.ui.screens.console

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanrevik.tcconfig.data.ConnectionState
import com.lanrevik.tcconfig.data.UsbRepository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConsoleViewModel : ViewModel() {

    private val repository = UsbRepository.getInstance()

    private val _uiState = MutableStateFlow(ConsoleUiState())
    /**
     * No method here sets isConnected on _uiState, so its value comes only from the repository
     * here. Upstream collection stops 5 seconds after the last subscriber leaves.
     */
    val uiState: StateFlow<ConsoleUiState> = combine(
        _uiState,
        repository.connectionState,
    ) { state, connState ->
        state.copy(isConnected = connState == ConnectionState.CONNECTED)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), ConsoleUiState())

    init {
        // Append every received line to the log feed.
        viewModelScope.launch {
            // This collection lasts for the ViewModel's lifetime, independent of uiState
            // subscribers, so the log keeps growing while the screen is hidden.
            repository.incomingLines.collect { line ->
                appendLog("← $line")
            }
        }
    }

    fun updateInput(text: String) {
        _uiState.update { it.copy(inputText = text) }
    }

    fun sendCommand() {
        val cmd = _uiState.value.inputText.trim()
        if (cmd.isEmpty()) return

        // The command is logged before it is sent, and the input is cleared only after sendNowait
        // returns.
        viewModelScope.launch {
            appendLog("→ $cmd")
            repository.sendNowait(cmd)
            // historyIndex is set one past the last entry (3 after three commands), which
            // navigateHistory treats as the empty draft slot.
            _uiState.update {
                val newHistory = it.commandHistory + cmd
                it.copy(
                    inputText = "",
                    commandHistory = newHistory,
                    historyIndex = newHistory.size,
                )
            }
        }
    }

    fun navigateHistory(up: Boolean) {
        _uiState.update { state ->
            if (state.commandHistory.isEmpty()) return@update state
            // The index stays within 0..size. With 3 entries, up from 3 gives 2, up at 0 stays 0,
            // and down from 2 reaches 3, which clears the input.
            val newIndex = if (up) {
                (state.historyIndex - 1).coerceAtLeast(0)
            } else {
                (state.historyIndex + 1).coerceAtMost(state.commandHistory.size)
            }
            val text = if (newIndex < state.commandHistory.size)
                state.commandHistory[newIndex] else ""
            state.copy(historyIndex = newIndex, inputText = text)
        }
    }

    fun clearLogs() {
        _uiState.update { it.copy(logs = emptyList()) }
    }

    private fun appendLog(message: String) {
        // The time is formatted in the device's default time zone.
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())
        val entry = "[$ts] $message"
        // The oldest entries drop first, and update retries on contention, so concurrent appends
        // from the collector and sendCommand are kept.
        _uiState.update { state ->
            val updated = (state.logs + entry).takeLast(1_000) // cap at 1 000 entries
            state.copy(logs = updated)
        }
    }
}
