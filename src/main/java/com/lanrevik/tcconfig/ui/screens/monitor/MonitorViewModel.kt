/*
 * While polling is on, this polls the USB device for raw telemetry about once a second. Each
 * reading is added to a log capped at 500 entries and replaces the numeric telemetry map. The
 * private state is combined with the repository's connection state, so the exposed state carries
 * the connection flag and stops polling when the link drops while it is being observed. Polling is
 * switched only through togglePolling, and the log can be exported as CSV.
 */
package com.lanrevik.tcconfig.ui.screens.monitor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrevik.tcconfig.data.ConnectionState
import com.lanrevik.tcconfig.data.UsbRepository
import com.lanrevik.tcconfig.domain.CommandBuilder
import com.lanrevik.tcconfig.domain.parseKeyValues
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

class MonitorViewModel : ViewModel() {
    private val repository = UsbRepository.getInstance()
    
    private val _uiState = MutableStateFlow(MonitorUiState())
    
    /**
     * isConnected is set only here, so _uiState's own copy stays false. Collection stops 5 s after
     * the last subscriber leaves, and after that a disconnect no longer stops polling.
     */
    val uiState: StateFlow<MonitorUiState> = _uiState.combine(repository.connectionState) { state, connectionState ->
        val isConnected = connectionState == ConnectionState.CONNECTED
        // stopPolling updates _uiState, which re-runs this combine with isPolling false, so it
        // fires once per disconnect.
        if (!isConnected && state.isPolling) {
            stopPolling()
        }
        state.copy(isConnected = isConnected)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MonitorUiState()
    )

    private var pollingJob: Job? = null

    fun togglePolling() {
        if (_uiState.value.isPolling) {
            stopPolling()
        } else {
            startPolling()
        }
    }

    private fun startPolling() {
        _uiState.update { it.copy(isPolling = true) }
        pollingJob = viewModelScope.launch {
            val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            
            // Clearing isPolling also ends the loop at its next check.
            while (isActive && _uiState.value.isPolling) {
                // Send command and wait for one response line
                val response = repository.sendAndWait(CommandBuilder.getRawTelemetry(), 1, 1000)
                
                // With no reply this gives an empty string. Blank replies and ERR replies add no
                // entry, but the loop still waits and retries.
                val rawString = response.firstOrNull() ?: ""
                if (rawString.isNotBlank() && !rawString.contains("ERR")) {
                    val fields = parseKeyValues(rawString)
                    val timestamp = sdf.format(Date())
                    
                    val newEntry = LogEntry(
                        timestamp = timestamp,
                        temp = fields["TEMP"] ?: "--.--",
                        rtdOhms = fields["OHMS"] ?: "--.--"
                    )
                    
                    // takeLast keeps the newest 500, so a 501st entry drops the oldest. Telemetry
                    // is replaced rather than merged, so keys missing from a reply disappear.
                    _uiState.update { current ->
                        val newLogs = (current.logs + newEntry).takeLast(500)
                        
                        // Keep only the fields that parse as numbers
                        val parsedTelemetry = fields.mapNotNull { (k, v) ->
                            v.toDoubleOrNull()?.let { k to it }
                        }.toMap()
                        
                        current.copy(
                            logs = newLogs,
                            telemetry = parsedTelemetry
                        )
                    }
                }
                
                // Wait between pings
                delay(1000)
            }
        }
    }

    /**
     * The flag is cleared before cancelling. A null job makes cancel a no-op.
     */
    private fun stopPolling() {
        _uiState.update { it.copy(isPolling = false) }
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Writes the header, then one unquoted line per entry, oldest first.
     */
    fun generateCsvContent(): String {
        val sb = StringBuilder()
        sb.append("Timestamp,TEMP,RTD_Ohms\n")
        _uiState.value.logs.forEach { entry ->
            sb.append("${entry.timestamp},${entry.temp},${entry.rtdOhms}\n")
        }
        return sb.toString()
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }
}
