/*
 * Tests the Monitor screen's polling. Rows of time, TEMP and OHMS appear while polling and stop
 * after, and the log exports as CSV, with a failing path reported. Disconnecting stops polling.
 * The second test drives MonitorViewModel directly and checks that ERR and missing replies add no
 * row and that the log keeps only its newest 500 rows. It paces polls with awaitMain and uses the
 * count of listeners on the device's lines to tell when a poll is waiting for a reply.
 */
package com.lanrevik.tcconfig.ui

import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.open
import com.lanrevik.tcconfig.reply
import com.lanrevik.tcconfig.awaitMain
import com.lanrevik.tcconfig.listeners
import com.lanrevik.tcconfig.silenceDevice
import com.lanrevik.tcconfig.toast
import com.lanrevik.tcconfig.ui.screens.monitor.MonitorViewModel
import com.lanrevik.tcconfig.viewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    @get:Rule
    val phone = Phone()

    /**
     * A log row: hh:mm:ss.mmm, then TEMP and OHMS, each with two decimals.
     */
    private val row = Regex("""\d\d:\d\d:\d\d\.\d{3} TEMP \d+\.\d\d OHMS \d+\.\d\d""")

    private fun rows() = phone.screen().filter { row.matches(it) }

    @Test
    fun pollsShowsTelemetryAndExportsTheLog() {
        phone.connect()
        phone.open("Monitor")
        // About 3.3 s of polling gives at least three rows.
        phone.play("click Start polling", "wait 3300", "click Stop polling")
        val polled = rows()
        assertTrue(polled.size >= 3)
        assertTrue(phone.screen().any { it.startsWith("TEMP: ") } && phone.screen().any { it.startsWith("OHMS: ") })
        phone.play("wait 1500")
        // No row is added after Stop.
        assertEquals(polled, rows())

        val file = File.createTempFile("monitor", ".csv").apply { deleteOnExit() }
        phone.play("click Export CSV", "pick $file")
        assertEquals("Log exported", phone.toast())
        val csv = file.readLines()
        assertEquals("Timestamp,TEMP,RTD_Ohms", csv.first())
        // The CSV lists the same timestamps in ascending order; the screen's order isn't assumed,
        // so its timestamps are sorted first.
        assertEquals(polled.map { it.substringBefore(' ') }.sorted(), csv.drop(1).map { it.substringBefore(',') })
        // A path in a missing folder makes the write fail.
        phone.play("click Export CSV", "pick /nonexistent/dir/monitor.csv")
        assertTrue(phone.toast().startsWith("Export failed: "))

        // Disconnecting stops the polling.
        phone.play("click Start polling", "wait 1200")
        phone.open("Connection")
        phone.play("click Disconnect")
        phone.open("Monitor")
        assertTrue("Start polling" in phone.screen())
    }

    @Test
    fun blankAndErrRepliesAddNoRowAndTheLogKeepsTheNewest500() {
        phone.connect()
        val monitor = phone.viewModel<MonitorViewModel>()
        fun csvRows() = monitor.generateCsvContent().lines().drop(1).filter { it.isNotEmpty() }
        silenceDevice()
        monitor.togglePolling()
        reply("ERR SENSOR")
        // The ERR reply ends the poll's wait, so nothing listens and no row is added.
        awaitMain { listeners() == 0 }
        // The next poll gets no reply and times out.
        awaitMain(1000) { listeners() > 0 }
        awaitMain { listeners() == 0 }
        // The third poll gets a valid line, which makes the only row.
        awaitMain(1000) { listeners() > 0 }
        reply("TEMP=30.00 OHMS=111.67")
        awaitMain { csvRows().isNotEmpty() }
        // Only the values after the timestamp are compared.
        assertEquals(listOf("30.00,111.67"), csvRows().map { it.substringAfter(',') })

        // Back to the device's own replies, a poll each second of the main clock.
        phone.play("click Disconnect", "click Connect", "wait 300")
        // Steps the main clock 1 s per loop, for up to 60 s of real time, until the log holds 500
        // rows.
        awaitMain(1000, 60_000) { csvRows().size == 500 }
        val before = csvRows()
        awaitMain(1000) { csvRows().last() != before.last() }
        // One more poll drops the oldest row and appends a new one, so the log stays at 500.
        assertEquals(before.drop(1), csvRows().dropLast(1))
    }
}
