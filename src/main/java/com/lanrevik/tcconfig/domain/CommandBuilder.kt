/*
 * Formats each command as a fixed keyword followed by its arguments inserted verbatim. Nothing is
 * validated, trimmed or quoted, so an argument containing spaces becomes extra words.
 */
package com.lanrevik.tcconfig.domain

/**
 * Builds the transmitter's text commands, one line each; UsbRepository adds the CRLF.
 */
object CommandBuilder {
    const val dacTable = "DAC TABLE"
    const val trimTable = "TRIM TABLE"

    fun setSensorType(type: String) = "SET TYPE $type"
    fun setWireMode(wire: String) = "SET WIRE $wire"
    fun setConfigRange(min: String, max: String) = "SET RANGE $min $max"
    fun setConfigOverRange(percent: String) = "SET OVER $percent"

    fun unlock(pin: String) = "UNLOCK $pin"
    fun lock() = "LOCK"
    fun changePin(pin: String, newPin: String) = "PIN $pin $newPin"

    fun getDeviceStatus() = "STATUS"
    fun getRawTelemetry() = "RAW"

    fun calModeOn() = "CALMODE ON"
    fun calModeOff() = "CALMODE OFF"
    fun setDacRaw(count: String) = "DAC RAW $count"
    /**
     * The index is written in decimal ahead of the two strings: point 3 with "4.00" and "1000"
     * gives "DAC POINT 3 4.00 1000".
     */
    fun setDacPoint(index: Int, measuredMa: String, count: String) = "DAC POINT $index $measuredMa $count"
    fun saveDacTable() = "DAC SAVE"
    fun abortDacTable() = "DAC ABORT"

    fun setTrimPoint(index: Int, trueRef: String) = "TRIM POINT $index $trueRef"
    fun saveTrimTable() = "TRIM SAVE"
    fun clearTrimTable() = "TRIM CLEAR"
}
