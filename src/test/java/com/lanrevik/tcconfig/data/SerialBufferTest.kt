/*
 * Feeds byte fragments to SerialBuffer and records each line it passes to its callback. The test
 * checks that a line is emitted only once its newline arrives, and that CR characters and empty
 * lines are dropped.
 */
package com.lanrevik.tcconfig.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SerialBufferTest {
    private val lines = mutableListOf<String>()
    private val buffer = SerialBuffer { lines += it }

    private fun feed(text: String, length: Int = text.length) = buffer.processBytes(text.toByteArray(), length)

    @Test
    fun joinsFragmentsIntoLinesWithoutCrlfOrEmptyLines() {
        feed("TEMP=2")
        assertEquals(emptyList<String>(), lines)
        feed("5.0\r\n\r\n\nOK\nER")
        assertEquals(listOf("TEMP=25.0", "OK"), lines)
        // Only the first length bytes count; clear() drops the unterminated tail.
        buffer.clear()
        // With length 3 only "R1\n" is read, so R2 is never emitted.
        feed("R1\nR2\n", 3)
        assertEquals(listOf("TEMP=25.0", "OK", "R1"), lines)
    }
}
