// Stand-in for WCH's cn.wch.uartlib (no registry serves it): only what tcconfig calls.
package cn.wch.uartlib.callback

/** Receives the bytes that the open UART delivers. */
interface IDataCallback {
    fun onData(serialNumber: Int, buffer: ByteArray, length: Int)
}
