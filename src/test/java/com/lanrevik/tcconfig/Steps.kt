package com.lanrevik.tcconfig

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cn.wch.uartlib.WCHUARTManager
import cn.wch.uartlib.callback.IDataCallback
import com.lanrevik.tcconfig.data.UsbRepository
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import phone.Phone

/** Connects to the simulated device from the Connection screen, granting USB permission. */
fun Phone.connect() = play("click Connect", "grant", "wait 300")

/** Opens a screen from the drawer. */
fun Phone.open(title: String) = play("click Menu", "click $title")

fun Phone.toast() = screen().first { it.startsWith("toast: ") }.removePrefix("toast: ")

/** A view model of the running activity, cleared with it. */
inline fun <reified T : ViewModel> Phone.viewModel(): T = ViewModelProvider(compose.activity)[T::class.java]

/**
 * Runs the main looper until [done], moving its clock [clockStepMs] a step (0 keeps it still, so
 * no delay ends); fails after [timeoutMs] of real time.
 */
fun awaitMain(clockStepMs: Long = 0, timeoutMs: Long = 5_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(clockStepMs, TimeUnit.MILLISECONDS)
    }
    assertTrue("timed out", done())
}

@Suppress("UNCHECKED_CAST")
val incomingLines
    get() = UsbRepository::class.java.getDeclaredField("_incomingLines").apply { isAccessible = true }
        .get(UsbRepository.getInstance()) as MutableSharedFlow<String>

/**
 * Keeps the simulated device's replies from reaching the app, so that a test can [reply]. The
 * telemetry, which would hold the line waiting for replies that don't come, stops unless kept.
 */
fun silenceDevice(keepTelemetry: Boolean = false) {
    val manager = WCHUARTManager.getInstance()
    manager.registerDataCallback(manager.enumDevice().first(), object : IDataCallback {
        override fun onData(serialNumber: Int, buffer: ByteArray, length: Int) = Unit
    })
    if (!keepTelemetry) {
        (UsbRepository::class.java.getDeclaredField("telemetryJob").apply { isAccessible = true }
            .get(UsbRepository.getInstance()) as Job?)?.cancel()
    }
}

/** How many collectors listen for the device's lines. */
fun listeners() = incomingLines.subscriptionCount.value

/** Hands the app [lines] as a reply of the device, once something listens for one. */
fun reply(vararg lines: String) {
    awaitMain { listeners() > 0 }
    lines.forEach { incomingLines.tryEmit(it) }
}

/** Sends [command] to the device as the app does and returns its reply. */
fun device(command: String): List<String> = runBlocking { UsbRepository.getInstance().sendAndWait(command, 16) }
