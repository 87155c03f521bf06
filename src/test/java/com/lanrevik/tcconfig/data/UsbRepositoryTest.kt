/*
 * Tests UsbRepository.sendAndWait against the simulated device, using wall time to tell whether a
 * wait ended at a terminating OK or ERR line or at its timeout. Two tests time replies to the
 * app's own log output: they swap Robolectric's log stream for one that watches for a send or
 * write line and then emits a reply straight into the repository's incoming line flow. Each swap
 * is undone in a finally block.
 */
package com.lanrevik.tcconfig.data

import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.incomingLines
import com.lanrevik.tcconfig.silenceDevice
import java.io.OutputStream
import java.io.PrintStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class UsbRepositoryTest {
    @get:Rule
    val phone = Phone()

    private val repository = UsbRepository.getInstance()

    /**
     * Runs the block and pairs its result with the elapsed wall time in milliseconds.
     */
    private fun timed(block: suspend () -> List<String>): Pair<List<String>, Long> = runBlocking {
        val start = System.nanoTime()
        block() to (System.nanoTime() - start) / 1_000_000
    }

    @Test
    fun sendAndWaitEndsAtOkOrErrElseAtTheTimeout() {
        // Not yet connected, so the call gives an empty list.
        assertEquals(emptyList<String>(), runBlocking { repository.sendAndWait("WAI") })
        phone.connect()
        // The third argument is the timeout in milliseconds, as the RAW case below shows by
        // lasting at least 400.
        val (status, statusMs) = timed { repository.sendAndWait("STATUS", 16, 3000) }
        assertEquals(11, status.size)
        assertEquals("OK", status.last())
        val (error, errorMs) = timed { repository.sendAndWait("NOPE", 3, 3000) }
        assertEquals(listOf("ERR UNKNOWN COMMAND"), error)
        // Both took under 1000 ms against a 3000 ms timeout, so each wait stopped at its last
        // line.
        assertTrue("ended at OK and ERR, not at the timeout", statusMs < 1000 && errorMs < 1000)
        // One line without OK or ERR: the wait lasts until the timeout.
        val (raw, rawMs) = timed { repository.sendAndWait("RAW", 2, 400) }
        assertEquals(1, raw.size)
        assertTrue(raw[0].startsWith("TEMP="))
        assertTrue(rawMs >= 400)
    }

    @Test
    fun sendAndWaitKeepsAReplyThatComesRightAfterTheWrite() {
        phone.connect()
        silenceDevice()
        // A fast device: its reply comes as soon as the command is written...
        val log = ShadowLog.stream
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) {
                if (x?.endsWith("SEND: WAI") == true) incomingLines.tryEmit("TX fast")
            }
        }
        // ...while the app is busy: 63 of Dispatchers.IO's 64 threads are taken.
        val busy = CountDownLatch(63)
        val release = CountDownLatch(1)
        // Each thread holds an IO thread inside runBlocking until release. It counts down only
        // once it is inside, so busy.await returns only when all 63 hold one.
        repeat(63) { thread { runBlocking(Dispatchers.IO) { busy.countDown(); release.await() } } }
        busy.await()
        try {
            // The reply is emitted the moment the send is logged. This passes only if sendAndWait
            // already listens by then, with a single IO thread free.
            assertEquals(listOf("TX fast"), runBlocking { repository.sendAndWait("WAI") })
        } finally {
            // Frees the blocked IO threads and restores the log stream even if the assertion
            // fails.
            release.countDown()
            ShadowLog.stream = log
        }
    }

    @Test
    fun aTelemetryReplyStaysOutOfTheNextCommandsReply() {
        phone.connect()
        // Telemetry is kept running so that it writes RAW while the command below is made.
        silenceDevice(keepTelemetry = true)
        // The device answers in order: RAW 50 ms after the telemetry writes it, WAI 100 ms after it is sent.
        val telemetrySent = CountDownLatch(1)
        val log = ShadowLog.stream
        ShadowLog.stream = object : PrintStream(OutputStream.nullOutputStream()) {
            override fun println(x: String?) {
                if (x?.endsWith("write RAW") == true) {
                    telemetrySent.countDown()
                    thread { Thread.sleep(50); incomingLines.tryEmit("TEMP=25.00") }
                }
                if (x?.endsWith("SEND: WAI") == true) thread { Thread.sleep(100); incomingLines.tryEmit("TX") }
            }
        }
        try {
            // Waits for the telemetry's RAW write, whose reply comes 50 ms later. The only line
            // the reply may hold is TX, so the TEMP line must not be counted into WAI's wait.
            assertTrue(telemetrySent.await(3, TimeUnit.SECONDS))
            assertEquals(listOf("TX"), runBlocking { repository.sendAndWait("WAI") })
        } finally {
            ShadowLog.stream = log
        }
    }
}
