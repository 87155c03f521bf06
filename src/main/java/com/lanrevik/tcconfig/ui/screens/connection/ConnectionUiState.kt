/*
 * Connection screen snapshot: the USB devices found, the chosen one, the baud rate as text
 * (default 9600) and the current link state.
 */
package com.lanrevik.tcconfig.ui.screens.connection

import android.hardware.usb.UsbDevice

import com.lanrevik.tcconfig.data.ConnectionState

data class ConnectionUiState(
    val availableDevices: List<UsbDevice> = emptyList(),
    val selectedDevice: UsbDevice? = null,
    val selectedBaudRate: String = "9600",
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED
)
