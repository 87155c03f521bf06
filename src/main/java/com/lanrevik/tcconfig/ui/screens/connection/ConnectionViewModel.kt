/*
 * Drives the connection screen by keeping local selection state and merging it with the
 * repository's live connection state into one stream. The device list is loaded when the ViewModel
 * is created and again on each refresh. Connect reads the chosen device and baud rate, while
 * disconnect passes straight through to the repository.
 */
package com.lanrevik.tcconfig.ui.screens.connection

import android.hardware.usb.UsbDevice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.lanrevik.tcconfig.data.UsbRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConnectionViewModel : ViewModel() {
    private val repository = UsbRepository.getInstance()
    
    private val _uiState = MutableStateFlow(ConnectionUiState())
    /**
     * The local connectionState field is always overwritten by the repository's value, and sharing
     * stops five seconds after the last collector leaves.
     */
    val uiState: StateFlow<ConnectionUiState> = combine(_uiState, repository.connectionState) { uiState, connectionState ->
        uiState.copy(connectionState = connectionState)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), ConnectionUiState())

    init {
        refreshDevices()
    }

    fun refreshDevices() {
        val devices = repository.getAvailableDevices()
        _uiState.update { 
            // Preserve selection if still available, else select first
            val selected = it.selectedDevice?.takeIf { d -> devices.contains(d) } ?: devices.firstOrNull()
            it.copy(
                availableDevices = devices,
                selectedDevice = selected
            )
        }
    }

    fun selectDevice(device: UsbDevice) {
        _uiState.update { it.copy(selectedDevice = device) }
    }

    fun selectBaudRate(baudRate: String) {
        _uiState.update { it.copy(selectedBaudRate = baudRate) }
    }

    fun connect() {
        // With no device chosen, connect does nothing, and baud text that isn't a number, such as
        // "abc", falls back to 9600.
        val device = _uiState.value.selectedDevice ?: return
        val baud = _uiState.value.selectedBaudRate.toIntOrNull() ?: 9600
        // The connect call runs in viewModelScope, so it is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            repository.connect(device, baud)
        }
    }

    fun disconnect() {
        repository.disconnect()
    }
}
