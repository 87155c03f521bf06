/*
 * Tests the Trim calibration screen, whose labels are in Persian, and TrimCalViewModel. The first
 * test goes through the screen: saving needs a captured point, and capturing records the live
 * measured temperature against a typed reference. The table then saves to the device, exports as
 * CSV, and is cleared after a confirmation. The second test drives the view model directly. It
 * checks that a non-numeric reference leaves a point IDLE, that navigation stays within points 1
 * to 5, and that a non-numeric or ERR reading keeps the last live temperature.
 */
package com.lanrevik.tcconfig.ui

import androidx.lifecycle.lifecycleScope
import com.lanrevik.tcconfig.awaitMain
import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.device
import com.lanrevik.tcconfig.open
import com.lanrevik.tcconfig.reply
import com.lanrevik.tcconfig.silenceDevice
import com.lanrevik.tcconfig.ui.screens.calibration.TrimCalViewModel
import com.lanrevik.tcconfig.viewModel
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class TrimCalTest {
    @get:Rule
    val phone = Phone()

    /**
     * A measured temperature: digits, a point, digits.
     */
    private val measured = Regex("""\d+\.\d+""")

    @Test
    fun capturesTwoPointsSavesExportsAndClears() {
        phone.connect()
        phone.open("Trim calibration")
        phone.play("click ذخیره در حافظه")
        // Saving with no captured point is refused.
        assertTrue("Capture at least 1 point before saving." in phone.screen())
        // Covers one 2 s telemetry period, so a live temperature is shown.
        phone.play("wait 2100")
        assertTrue(phone.screen().any { Regex("""دمای اندازه‌گیری‌شده: \d+\.\d\d درجه سانتی‌گراد""").matches(it) })
        phone.play(
            "type دمای مرجع واقعی (درجه سانتی‌گراد) = 25.5", "click ثبت نقطه", "wait 300",
            "click بعدی", "type دمای مرجع واقعی (درجه سانتی‌گراد) = 30", "click ثبت نقطه", "wait 300",
        )
        // Both points show a check, and the counter shows point 2 of 5.
        assertTrue(phone.screen().containsAll(listOf("1 ✓", "2 ✓", "نقطه 2 از ۵")))
        phone.play("click ذخیره در حافظه", "click خواندن جدول", "wait 300")
        assertTrue("TRIM=2" in device("STATUS"))

        val file = File.createTempFile("trim", ".csv").apply { deleteOnExit() }
        phone.play("click ارسال CSV", "pick $file")
        val rows = file.readLines()
        assertEquals("index,trueRefTemp,measuredTemp,state", rows[0])
        // Row 1 holds the typed 25.5, then the measured temperature, then OK.
        assertTrue(measured.matches(rows[1].removePrefix("1,25.5,").removeSuffix(",OK")))
        assertTrue(rows[2].startsWith("2,30,") && rows[2].endsWith(",OK"))
        // The untouched points 3 to 5 are empty and IDLE.
        assertEquals(listOf("3,,,IDLE", "4,,,IDLE", "5,,,IDLE"), rows.subList(3, 6))

        phone.play("click پاک‌سازی همه")
        assertTrue("همه نقاط کالیبراسیون دما پاک شوند؟" in phone.screen())
        phone.play("click تأیید", "wait 300")
        // After confirming, no point is marked ✓.
        assertTrue("این نقطه هنوز ثبت نشده است" in phone.screen())
        assertFalse(phone.screen().any { it.endsWith("✓") })
    }

    @Test
    fun errKeepsThePointNavigationStaysInRangeAndOnlyNumericTempCounts() {
        phone.connect()
        val trim = phone.viewModel<TrimCalViewModel>()
        // Keeps a collector on uiState for the activity's life, since the test reads
        // uiState.value.
        phone.compose.activity.lifecycleScope.launch { trim.uiState.collect {} }
        fun row(index: Int) = trim.exportCsv().lines()[index]

        trim.updateTrueRef(1, "abc")
        // "abc" is no number, so capturing point 1 leaves it IDLE with the text kept, while point
        // 2 with 20 becomes OK.
        trim.capturePoint(1)
        trim.updateTrueRef(2, "20")
        trim.capturePoint(2)
        awaitMain { row(2).endsWith(",OK") }
        assertEquals("1,abc,,IDLE", row(1))

        trim.prevPoint()
        awaitMain { true }
        // After prevPoint the index is 1, the lowest point.
        assertEquals(1, trim.uiState.value.currentPointIndex)
        // From point 1, four steps reach 5; the fifth step and the one after stay at 5.
        repeat(5) { trim.nextPoint() }
        awaitMain { trim.uiState.value.currentPointIndex == 5 }
        trim.nextPoint()
        awaitMain { true }
        assertEquals(5, trim.uiState.value.currentPointIndex)

        silenceDevice()
        reply("TEMP=12.50 OHMS=104.88")
        awaitMain { trim.uiState.value.liveTemp == 12.5 }
        // "--.--" is not a number and the reply ends in ERR, so liveTemp must stay 12.5.
        reply("TEMP=--.-- OHMS=0", "ERR SENSOR")
        awaitMain { true }
        assertEquals(12.5, trim.uiState.value.liveTemp)
    }
}
