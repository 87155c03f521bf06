/*
 * Checks the Connection screen and the Console against the simulated USB device. The first test
 * covers permission denial, connecting, the identity read on connect, disconnecting and
 * unplugging. The second covers the console's disabled state offline, its command log, history
 * recall, the logged telemetry and clearing.
 */
package com.lanrevik.tcconfig.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.data.DeviceIdentity
import com.lanrevik.tcconfig.data.UsbRepository
import com.lanrevik.tcconfig.open
import com.lanrevik.tcconfig.toast
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    @get:Rule
    val phone = Phone()

    @Test
    fun connectsOncePermittedReadsTheIdentityAndDisconnects() {
        // Clicking 9600 then 115200 changes the baud rate, and the screen keeps 115200 after the
        // denial.
        phone.play("click 9600", "click 115200", "click Connect", "deny")
        assertEquals("USB permission denied", phone.toast())
        assertTrue(phone.screen().containsAll(listOf("115200", "● Offline")))
        phone.connect()
        assertTrue("● Online" in phone.screen())
        // The name is the device's WAI reply, as the console test shows.
        assertEquals(DeviceIdentity("TX-RTD420 transmitter v1.3", "5A3C19E2"), UsbRepository.getInstance().deviceIdentity.value)
        phone.play("click Disconnect")
        assertTrue("● Offline" in phone.screen())
        // Disconnecting resets the identity to the default DeviceIdentity().
        assertEquals(DeviceIdentity(), UsbRepository.getInstance().deviceIdentity.value)
        // After an unplug and Refresh the device leaves the list, so Connect has nothing selected.
        phone.play("unplug", "click Refresh", "click Connect")
        assertFalse("/dev/bus/usb/001/002" in phone.screen())
        assertEquals("No device selected", phone.toast())
    }

    @Test
    fun consoleSendsCommandsLogsRepliesAndRecallsHistory() {
        phone.open("Console")
        // Send is disabled while offline.
        phone.compose.onNodeWithText("Send").assertIsNotEnabled()
        phone.open("Connection")
        phone.connect()
        phone.open("Console")
        phone.play(
            "type Enter tc command = WAI", "click Send", "wait 200",
            "type Enter tc command = nope", "click Send", "wait 200",
        )
        val log = phone.screen()
        // Each entry ends with "] " and then the arrow and text, so matching the suffix skips its
        // bracketed prefix.
        listOf("→ WAI", "← TX-RTD420 transmitter v1.3", "→ nope", "← ERR UNKNOWN COMMAND").forEach { line ->
            assertTrue(line, log.any { it.endsWith("] $line") })
        }
        // Up stops at the oldest command; down past the newest empties the field.
        phone.play("click History Up", "click History Up", "click History Up")
        assertTrue("WAI" in phone.screen())
        phone.play("click History Down")
        assertTrue("nope" in phone.screen())
        phone.play("click History Down")
        assertFalse("nope" in phone.screen())
        // The repository's RAW telemetry every 2 s is logged too.
        phone.play("wait 2100")
        assertTrue(phone.screen().any { it.contains("← TEMP=") })
        phone.play("click Clear")
        // Log entries start with '[', so none remain after Clear.
        assertFalse(phone.screen().any { it.startsWith("[") })
    }
}
