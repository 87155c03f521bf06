// Stand-in for WCH's cn.wch.uartlib (no registry serves it): only the members tcconfig calls.
// enumDevice() lists what Android's UsbManager has; an opened device talks to a SimulatedTransmitter.
package cn.wch.uartlib

import android.app.Application
import android.content.Context
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import cn.wch.uartlib.callback.IDataCallback
import java.io.IOException
import java.util.IdentityHashMap
import simulator.SimulatedTransmitter

/**
 * Keeps one open device: openDevice needs Android USB permission and connects that device's
 * SimulatedTransmitter; callbacks registered after opening receive its replies as serial number 0;
 * syncWriteData forwards bytes to it; disconnect drops device and callback.
 */
class WCHUARTManager private constructor() {
    private var usbManager: UsbManager? = null
    private var open: UsbDevice? = null
    private var callback: IDataCallback? = null
    /** One transmitter per attached device, so that it keeps its settings from one connection to the next. */
    private val transmitters = IdentityHashMap<UsbDevice, SimulatedTransmitter>()

    fun init(application: Application) {
        usbManager = application.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    fun enumDevice(): List<UsbDevice> = usbManager?.deviceList?.values?.toList() ?: emptyList()

    @Synchronized
    fun openDevice(device: UsbDevice) {
        if (usbManager?.hasPermission(device) != true) throw IOException("No USB permission for ${device.deviceName}")
        open = device
        transmitters.getOrPut(device) { SimulatedTransmitter() }.connect { bytes ->
            callback?.onData(0, bytes, bytes.size)
        }
    }

    @Synchronized
    fun setSerialParameter(device: UsbDevice, serialNumber: Int, baud: Int, dataBit: Int, stopBit: Int, parity: Int, flow: Boolean): Boolean =
        device == open && baud > 0 && dataBit in 5..8 && stopBit in 1..2

    @Synchronized
    fun registerDataCallback(device: UsbDevice, dataCallback: IDataCallback) {
        if (device == open) callback = dataCallback
    }

    @Synchronized
    fun syncWriteData(device: UsbDevice, serialNumber: Int, data: ByteArray, length: Int, timeout: Int): Int {
        if (device != open) throw IOException("Device ${device.deviceName} is not open")
        if (debug) Log.d(TAG, "write ${String(data, 0, length, Charsets.UTF_8).trim()}")
        transmitters.getValue(device).receive(data.copyOf(length))
        return length
    }

    @Synchronized
    fun disconnect(device: UsbDevice) {
        if (device != open) return
        transmitters[device]?.disconnect()
        open = null
        callback = null
    }

    companion object {
        private const val TAG = "WCHUARTManager"
        private var debug = false
        private val manager by lazy { WCHUARTManager() }

        @JvmStatic
        fun getInstance(): WCHUARTManager = manager

        @JvmStatic
        fun setDebug(enabled: Boolean) {
            debug = enabled
        }
    }
}
