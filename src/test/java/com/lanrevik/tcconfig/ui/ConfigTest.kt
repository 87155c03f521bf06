/*
 * Drives the Configuration screen against the simulated device after @Before connects and opens
 * it. One test covers reading the status, setting the sensor type behind a PIN unlock, changing
 * the PIN, locking, and applying all fields at once. Another checks the order in which Apply all
 * refuses its input. A third silences the device and hands it scripted replies, checking that
 * alternative keys parse and that an ERR reply is refused. Outcomes are read from toasts and from
 * on-screen texts.
 */
package com.lanrevik.tcconfig.ui

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.open
import com.lanrevik.tcconfig.reply
import com.lanrevik.tcconfig.silenceDevice
import com.lanrevik.tcconfig.toast
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @get:Rule
    val phone = Phone()

    @Before
    fun openConfig() {
        phone.connect()
        phone.open("Configuration")
    }

    /**
     * Each text must match exactly one node, since onNodeWithText fails on none and on several.
     */
    private fun assertShown(vararg texts: String) = texts.forEach { phone.compose.onNodeWithText(it).assertExists() }

    @Test
    fun readsAndChangesTheSettingsBehindThePin() {
        phone.play("click Read device", "wait 300")
        assertShown("Sensor: PT100", "Range: 0.0 … 850.0", "Over-range %: 10")
        // The session is still locked, so setting the type fails.
        phone.play("type Sensor type = PT1000", "click Set type", "wait 300")
        assertEquals("Failed to update Sensor type.", phone.toast())
        // 9999 is refused; 1234, typed next, unlocks.
        phone.play("type PIN = 9999", "click Unlock", "wait 300")
        assertEquals("Unlock failed: wrong PIN or already locked.", phone.toast())
        phone.play("type PIN = 1234", "click Unlock", "wait 300", "click Set type", "wait 300")
        assertEquals("Sensor type updated successfully.", phone.toast())
        // The PIN field still holds 1234 from before. After the PIN becomes 4321 and the session
        // locks, unlocking with 1234 fails.
        phone.play("type New PIN = 4321", "click Change PIN", "wait 300", "click Lock", "wait 300", "click Unlock", "wait 300")
        assertEquals("Unlock failed: wrong PIN or already locked.", phone.toast())
        phone.play("type PIN = 4321", "click Unlock", "wait 300")
        assertEquals("Session unlocked.", phone.toast())
        // These fields change nothing until Apply all; the read afterwards shows that all four
        // took effect.
        phone.play("type Range min = -50", "type Range max = 200", "type Over-range (%) = 20", "type Wire mode = 4")
        phone.play("click Apply all", "wait 600")
        assertEquals("All configuration changes applied.", phone.toast())
        phone.play("click Read device", "wait 300")
        assertShown("Sensor: PT1000", "Wires: 4", "Range: -50 … 200", "Over-range %: 20", "Unlocked")
    }

    @Test
    fun applyAllRefusesLockedThenBadRangeThenBadOverRange() {
        // Each value fails one check in turn. The lock comes first, then min equal to max (10 and
        // 10), then over-range 51 once max is 11, so the order of the toasts shows the order of
        // the checks.
        phone.play("type Range min = 10", "type Range max = 10", "type Over-range (%) = 51", "click Apply all")
        assertEquals("Unlock the device before applying configuration.", phone.toast())
        phone.play("type PIN = 1234", "click Unlock", "wait 300", "click Apply all")
        assertEquals("Min must be less than Max", phone.toast())
        phone.play("type Range max = 11", "click Apply all")
        assertEquals("Over-range must be between 0 and 50.", phone.toast())
    }

    @Test
    fun readDeviceStatusTakesTheAlternativeKeysAndRefusesAnErr() {
        // With the device silenced, the read gets only the lines that reply hands it.
        silenceDevice()
        phone.play("click Read device")
        // The reply uses alternative key names (RTD, WIRE, MIN, MAX, ORNG, FLT, ACAL, DCAL), which
        // must fill the same fields.
        reply("RTD=PT500 WIRE=2", "MIN=-20 MAX=150", "ORNG=5 FLT=4", "ACAL=3 DCAL=9", "OK")
        phone.play("wait 200")
        assertShown("Sensor: PT500", "Wires: 2", "Range: -20 … 150", "Over-range %: 5", "Faults: 4", "ADC calibration: 3", "DAC calibration: 9")
        // The read also fills the Sensor type input, not just the status text.
        phone.compose.onNode(hasSetTextAction() and hasText("Sensor type")).assertTextContains("PT500")
        phone.play("click Read device")
        // A reply ending in ERR is refused whole: the earlier RTD_TYPE=PT100 line does not replace
        // PT500.
        reply("RTD_TYPE=PT100", "ERR BUSY")
        phone.play("wait 200")
        assertEquals("Failed to read status.", phone.toast())
        assertShown("Sensor: PT500")
    }
}
