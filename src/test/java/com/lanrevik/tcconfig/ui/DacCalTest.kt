/*
 * Tests the DAC calibration screen, whose labels are in Persian, and its view model. The first
 * test goes through the screen: entering calibration mode, stepping a point's raw count, recording
 * measured currents, a confirmed save to the device, CSV export and import, resetting a point and
 * starting over. The second test calls DacCalViewModel directly and reads its state as exportCsv
 * rows. Row 0 is the header; row n is point n as index, target mA, raw count, measured mA and
 * state.
 */
package com.lanrevik.tcconfig.ui

import androidx.lifecycle.lifecycleScope
import com.lanrevik.tcconfig.awaitMain
import com.lanrevik.tcconfig.connect
import com.lanrevik.tcconfig.device
import com.lanrevik.tcconfig.open
import com.lanrevik.tcconfig.reply
import com.lanrevik.tcconfig.ui.screens.calibration.DacCalViewModel
import com.lanrevik.tcconfig.viewModel
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class DacCalTest {
    @get:Rule
    val phone = Phone()

    /**
     * The temp file is deleted when the JVM exits.
     */
    private fun tempFile() = File.createTempFile("dac", ".csv").apply { deleteOnExit() }

    @Test
    fun calibratesTwoPointsSavesExportsImportsAndStartsOver() {
        phone.connect()
        phone.open("DAC calibration")
        phone.play("click فعال‌سازی کالیبراسیون", "wait 300")
        assertTrue("Calibration mode active." in phone.screen())
        // With the step at 1,000, two + clicks give 2,000. Changing the step to 10 and one − click
        // gives 1,990.
        phone.play("click +", "click +", "click گام: 1,000", "click 10", "click −", "wait 100")
        assertTrue("مقدار خام: 1,990" in phone.screen())
        phone.play(
            "type جریان اندازه‌گیری شده (میلی‌آمپر) = 4.012", "click ثبت این نقطه", "wait 300",
            "click بعدی", "click ثبت این نقطه", "wait 300",
            "wait 4500", // the snackbar leaves the bottom buttons
            "click ذخیره روی دستگاه",
        )
        assertTrue("جدول کالیبراسیون DAC روی دستگاه ذخیره شود؟" in phone.screen())
        phone.play("click تأیید", "wait 300")
        // Two recorded points make the saved table count 2 in STATUS.
        assertTrue("DAC_CAL=2" in device("STATUS"))

        val exported = tempFile()
        phone.play("click ارسال CSV", "pick $exported")
        // subList(1, 4) skips the header. Point 2 was recorded with no current typed, so it has
        // raw 0 and an empty measured value, yet is OK.
        assertEquals(listOf("1,4.0,1990,4.012,OK", "2,6.0,0,,OK", "3,8.0,0,,IDLE"), exported.readLines().subList(1, 4))
        // Point 3 is edited in the exported text to 777 and 8.1 to check that import takes the
        // values.
        val edited = tempFile().apply { writeText(exported.readText().replace("3,8.0,0,,IDLE", "3,8.0,777,8.1,IDLE")) }
        phone.play("click پاک‌سازی همه", "wait 300", "click دریافت CSV", "pick $edited", "click ارسال CSV", "pick $exported")
        // After clearing and importing, the values come back but every state reads IDLE, including
        // rows exported as OK.
        assertEquals(listOf("1,4.0,1990,4.012,IDLE", "2,6.0,0,,IDLE", "3,8.0,777,8.1,IDLE"), exported.readLines().subList(1, 4))

        phone.play("wait 4500", "click قبلی", "click تنظیم مجدد نقطه")
        assertTrue("مقدار خام: 0" in phone.screen())
        phone.play("click شروع مجدد", "wait 300")
        assertTrue("برای شروع، حالت کالیبراسیون را فعال کنید." in phone.screen())
        assertTrue("CALMODE=0" in device("STATUS"))
    }

    @Test
    fun countClampsImportSkipsBadRowsSaveNeedsTwoPointsAndOkIdxMarksAPoint() {
        phone.connect()
        val dac = phone.viewModel<DacCalViewModel>()
        // Keeps a collector on uiState for the activity's life, since the test reads
        // uiState.value.
        phone.compose.activity.lifecycleScope.launch { dac.uiState.collect {} }
        fun row(index: Int) = dac.exportCsv().lines()[index]

        // The count is clamped: -5 becomes 0 and 20,000,000 becomes 16,777,215, which is 2^24 − 1.
        dac.setRawCount(1, -5, sendToDevice = false)
        assertEquals("1,4.0,0,,IDLE", row(1))
        dac.setRawCount(1, 20_000_000, sendToDevice = false)
        assertEquals("1,4.0,16777215,,IDLE", row(1))

        // Row 2 is complete and taken, with state IDLE. Row 3 is too short and row 4 has a
        // non-numeric raw value, so both keep their defaults, as 10.1 not reaching row 4 shows.
        dac.importCsv("index,targetMa,rawCount,measuredMa,state\n2,6.0,500,6.1\n3,8.0\n4,10.0,abc,10.1\n10,20.0,5,20.0\nx,1,2,3\n")
        assertEquals(listOf("2,6.0,500,6.1,IDLE", "3,8.0,0,,IDLE", "4,10.0,0,,IDLE"), (2..4).map(::row))

        // One applied point marks row 2 OK but is not enough to save.
        dac.captureAndApply(2)
        awaitMain { row(2).endsWith(",OK") }
        dac.saveToFlash()
        awaitMain { dac.uiState.value.feedbackMessage == "Apply at least 2 points before saving." }
        // The refused save wrote nothing, so the device still has no table.
        assertTrue("DAC_CAL=0" in device("STATUS"))

        // An unprompted "IDX=5 CNT=3" leaves point 5 untouched, while "OK IDX=4" marks point 4 OK.
        reply("IDX=5 CNT=3", "OK IDX=4")
        awaitMain { row(4).endsWith(",OK") }
        assertEquals("5,12.0,0,,IDLE", row(5))
    }
}
