/*
 * Checks the app's shell on a simulated phone. The start screen lists the attached USB device as
 * offline, and the open drawer shows all six screen titles. Picking a title opens that screen and
 * closes the drawer, the current screen is marked selected, and the website entry starts a VIEW
 * intent outside the app.
 */
package com.lanrevik.tcconfig

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val phone = Phone()

    /**
     * Every drawer entry that must be on screen once the menu is open; containsAll checks only
     * that each is present.
     */
    private val titles = listOf("Connection", "Configuration", "Monitor", "Console", "DAC calibration", "Trim calibration")

    @Test
    fun startsOnConnectionWithTheDeviceListed() {
        val screen = phone.screen()
        assertTrue(screen.containsAll(listOf("Connection", "Hardware interface", "/dev/bus/usb/001/002", "● Offline")))
        phone.play("click Menu")
        assertTrue(phone.screen().containsAll(titles))
    }

    @Test
    fun drawerOpensTheChosenScreenAndTheWebsite() {
        phone.play("click Menu", "click Monitor")
        val screen = phone.screen()
        assertTrue("Start polling" in screen)
        // Trim calibration is a drawer entry that the Monitor screen itself does not show, so its
        // absence means the drawer has shut.
        assertFalse("the drawer closed", "Trim calibration" in screen)
        phone.play("click Menu")
        phone.compose.onNode(hasText("Monitor") and isSelected()).assertExists()
        phone.play("click www.company.example")
        // screen() always ends with the last intent started outside the app, given as its action,
        // then its data.
        assertEquals("started: android.intent.action.VIEW https://www.company.example", phone.screen().last())
    }
}
