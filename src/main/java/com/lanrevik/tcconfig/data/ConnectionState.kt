package com.lanrevik.tcconfig.data

// Enum to track the physical connection state of the device
enum class ConnectionState {
    /**
     * Only three states exist; failures must map onto one of these.
     */
    DISCONNECTED, CONNECTING, CONNECTED
}
