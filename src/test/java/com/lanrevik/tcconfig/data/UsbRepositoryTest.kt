package com.lanrevik.tcconfig.data

import com.lanrevik.tcconfig.connect
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import phone.Phone

@RunWith(RobolectricTestRunner::class)
class UsbRepositoryTest {
    @get:Rule
    val phone = Phone()

    private val repository = UsbRepository.getInstance()

    private fun timed(block: suspend () -> List<String>): Pair<List<String>, Long> = runBlocking {
        val start = System.nanoTime()
        block() to (System.nanoTime() - start) / 1_000_000
    }

    @Test
    fun sendAndWaitEndsAtOkOrErrElseAtTheTimeout() {
        assertEquals(emptyList<String>(), runBlocking { repository.sendAndWait("WAI") })
        phone.connect()
        val (status, statusMs) = timed { repository.sendAndWait("STATUS", 16, 3000) }
        assertEquals(11, status.size)
        assertEquals("OK", status.last())
        val (error, errorMs) = timed { repository.sendAndWait("NOPE", 3, 3000) }
        assertEquals(listOf("ERR UNKNOWN COMMAND"), error)
        assertTrue("ended at OK and ERR, not at the timeout", statusMs < 1000 && errorMs < 1000)
        // One line without OK or ERR: the wait lasts until the timeout.
        val (raw, rawMs) = timed { repository.sendAndWait("RAW", 2, 400) }
        assertEquals(1, raw.size)
        assertTrue(raw[0].startsWith("TEMP="))
        assertTrue(rawMs >= 400)
    }
}
