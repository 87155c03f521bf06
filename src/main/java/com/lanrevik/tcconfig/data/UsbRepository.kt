/*
 * Manages one USB serial link through the WCH UART library: it opens and configures a device,
 * turns received bytes into text lines, and writes commands that end in CR LF. Bytes from the
 * library's data callback go into a SerialBuffer, which emits each complete line on a shared flow;
 * sendAndWait and the telemetry loop collect that flow to read replies. Every write, including the
 * telemetry one, happens under txMutex, so writes never overlap. connect must succeed before sends
 * do anything; after it succeeds, connect reads the device identity and starts a loop that sends
 * RAW every two seconds. disconnect resets all of this state.
 */
package com.lanrevik.tcconfig.data

import android.hardware.usb.UsbDevice
import android.util.Log
import cn.wch.uartlib.WCHUARTManager
import cn.wch.uartlib.callback.IDataCallback
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The constructor is private, so callers get the one shared instance from getInstance.
 */
class UsbRepository private constructor() {

    private val manager: WCHUARTManager = WCHUARTManager.getInstance()
    /**
     * This is set before openDevice, so a failure partway through connect still lets disconnect
     * close the device; while it is null, both send methods return at once.
     */
    private var activeDevice: UsbDevice? = null

    /**
     * The SupervisorJob keeps a failing child from cancelling the scope, so the telemetry loop can
     * be started again on a later connect.
     */
    private val repositoryScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val txMutex = Mutex()

    private var telemetryJob: Job? = null

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    private val _deviceIdentity = MutableStateFlow(DeviceIdentity())
    val deviceIdentity: StateFlow<DeviceIdentity> = _deviceIdentity.asStateFlow()

    /**
     * tryEmit never suspends the callback thread. A line is dropped if no collector is active, or
     * if these 100 slots are full behind a slow collector.
     */
    private val _incomingLines = MutableSharedFlow<String>(extraBufferCapacity = 100)
    val incomingLines: SharedFlow<String> = _incomingLines.asSharedFlow()

    private val serialBuffer = SerialBuffer { line ->
        Log.d(TAG, "RECV: $line")
        _incomingLines.tryEmit(line)
    }

    /**
     * A null result and an exception both give an empty list, so callers can't tell a failure from
     * having no devices.
     */
    fun getAvailableDevices(): List<UsbDevice> = try {
        manager.enumDevice() ?: emptyList()
    } catch (e: Exception) {
        Log.e(TAG, "Failed to enumerate devices", e)
        emptyList()
    }

    /**
     * Any exception is logged, triggers disconnect so the state returns to DISCONNECTED, and comes
     * back as Result.failure instead of being thrown.
     */
    suspend fun connect(device: UsbDevice, baudRate: Int): Result<Unit> = withContext(Dispatchers.IO) {
        try {
            _connectionState.value = ConnectionState.CONNECTING
            // Drops any partial line left over from an earlier session, so it can't join the first
            // new line.
            serialBuffer.clear()

            activeDevice = device
            manager.openDevice(device)

            // Serial number 0, 8 data bits, 1 stop bit, parity 0, no flow control
            val configured = manager.setSerialParameter(
                device, 0, baudRate, DATA_BITS, 1, 0x00, false
            )

            if (!configured) {
                throw Exception("Failed to configure serial parameters (Baud: $baudRate)")
            }

            manager.registerDataCallback(device, object : IDataCallback {
                override fun onData(serialNumber: Int, buffer: ByteArray, length: Int) {
                    serialBuffer.processBytes(buffer, length)
                }
            })

            // This must come before queryDeviceIdentity, because sendAndWait returns an empty list
            // unless the state is CONNECTED.
            _connectionState.value = ConnectionState.CONNECTED

            // Read the model and UID once connected
            queryDeviceIdentity()
            startGlobalTelemetry()

            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "Connection failed", e)
            disconnect()
            Result.failure(e)
        }
    }

    /**
     * Can be called when nothing is open. The finally block resets the state and the identity even
     * if the library throws.
     */
    fun disconnect() {
        try {
            activeDevice?.let { manager.disconnect(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Error during disconnect", e)
        } finally {
            telemetryJob?.cancel()
            activeDevice = null
            _connectionState.value = ConnectionState.DISCONNECTED
            _deviceIdentity.value = DeviceIdentity()
            serialBuffer.clear()
        }
    }

    /**
     * Each query waits up to 1500 ms, so this can take about 3 s. The UID reply "UID: AB12" gives
     * "AB12", a bare "AB12" is used as it is, and "ERR" or no reply gives "—".
     */
    private suspend fun queryDeviceIdentity() {
        val waiRes = sendAndWait("WAI")
        val uidRes = sendAndWait("UID")

        val model = waiRes.firstOrNull()?.trim()?.takeIf { it.isNotBlank() && !it.startsWith("ERR") } ?: "—"
        val uid = uidRes.firstOrNull()
            ?.let { Regex("UID\\s*[=:]\\s*(.+)", RegexOption.IGNORE_CASE).find(it)?.groupValues?.get(1)?.trim() ?: it.trim().takeIf { str -> str.isNotBlank() && !str.startsWith("ERR") } }
            ?: "—"

        _deviceIdentity.value = DeviceIdentity(model = model, uid = uid)
    }

    /**
     * Skips any reply-waiting. It does nothing if not connected, and write errors are logged, not
     * thrown.
     */
    suspend fun sendNowait(cmd: String): Unit = withContext(Dispatchers.IO) {
        val device = activeDevice
        if (device == null || _connectionState.value != ConnectionState.CONNECTED) {
            return@withContext
        }

        txMutex.withLock {
            try {
                val fullCmd = "$cmd\r\n".toByteArray(Charsets.UTF_8)
                manager.syncWriteData(device, 0, fullCmd, fullCmd.size, WRITE_TIMEOUT_MS)
                Log.d(TAG, "SEND: $cmd")
            } catch (e: Exception) {
                Log.e(TAG, "Write failed", e)
            }
        }
    }

    /**
     * Returns the lines seen while waiting: possibly fewer than expectedLines on a timeout, or an
     * empty list on a write failure or when not connected.
     */
    suspend fun sendAndWait(
        cmd: String,
        expectedLines: Int = 1,
        timeoutMs: Long = 1500L
    ): List<String> = withContext(Dispatchers.IO) {
        val device = activeDevice
        if (device == null || _connectionState.value != ConnectionState.CONNECTED) {
            return@withContext emptyList()
        }

        txMutex.withLock {
            // Filled by the collector's thread while this one reads it.
            val responses = CopyOnWriteArrayList<String>()

            // The shared flow keeps no replay, so only lines emitted while this collector is
            // active end up in the list; lines from before it are not seen. Started undispatched,
            // it subscribes before the command is written, so a quick reply is not lost.
            val responseCollector = launch(start = CoroutineStart.UNDISPATCHED) {
                _incomingLines.collect { line ->
                    responses.add(line)
                }
            }

            try {
                val fullCmd = "$cmd\r\n".toByteArray(Charsets.UTF_8)
                manager.syncWriteData(device, 0, fullCmd, fullCmd.size, WRITE_TIMEOUT_MS)
                Log.d(TAG, "SEND: $cmd")
            } catch (e: Exception) {
                Log.e(TAG, "Write failed during sendAndWait", e)
                responseCollector.cancel()
                return@withContext emptyList()
            }

            // Wait for the expected line count, an OK/ERR line, or the timeout
            try {
                withTimeout(timeoutMs) {
                    // For example, with expectedLines 3, the replies "a" then "OK" end the wait
                    // with two lines. With the default of 1, the first line of any kind ends it.
                    while (responses.size < expectedLines) {
                        val hasFinalResponse = responses.any { it.startsWith("OK") || it.startsWith("ERR") }
                        if (hasFinalResponse) break
                        delay(20L)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "Command timed out waiting for response: $cmd")
            } finally {
                responseCollector.cancel()
            }

            // A copy, so that lines collected after the cancel don't change the returned reply.
            return@withContext responses.toList()
        }
    }

    /**
     * Nothing here returns the reply line; other collectors of incomingLines receive it.
     */
    private fun startGlobalTelemetry() {
        telemetryJob = repositoryScope.launch {
            while (isActive) {
                delay(TELEMETRY_INTERVAL_MS)

                // tryLock makes the loop skip a tick while a command holds the lock, instead of
                // queueing behind it.
                if (_connectionState.value == ConnectionState.CONNECTED && txMutex.tryLock()) {
                    // The lock is held until the reply comes, so that it can't become the first line
                    // of the next command's reply.
                    val reply = async(start = CoroutineStart.UNDISPATCHED) { _incomingLines.first() }
                    try {
                        val fullCmd = "RAW\r\n".toByteArray(Charsets.UTF_8)
                        activeDevice?.let { manager.syncWriteData(it, 0, fullCmd, fullCmd.size, 500) }
                        withTimeoutOrNull(TELEMETRY_REPLY_TIMEOUT_MS) { reply.await() }
                    } catch (e: Exception) {
                        Log.e(TAG, "Global telemetry failed", e)
                    } finally {
                        // Cancels the waiting collector if the 500 ms passed. The unlock is in
                        // finally so an exception can't leave the mutex held.
                        reply.cancel()
                        txMutex.unlock()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "UsbRepository"
        private const val WRITE_TIMEOUT_MS = 1000
        private const val DATA_BITS = 8
        private const val TELEMETRY_INTERVAL_MS = 2000L
        private const val TELEMETRY_REPLY_TIMEOUT_MS = 500L

        /**
         * Volatile together with the second null check inside synchronized makes sure only one
         * instance is ever created.
         */
        @Volatile private var instance: UsbRepository? = null
        fun getInstance(): UsbRepository = instance ?: synchronized(this) {
            instance ?: UsbRepository().also { instance = it }
        }
    }
}
