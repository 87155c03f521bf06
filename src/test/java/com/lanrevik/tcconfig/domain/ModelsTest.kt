/*
 * Checks parseKeyValues: keys come out uppercase, both '=' and ':' separate, a repeated key keeps
 * its first value, and a line without pairs gives an empty map.
 */
package com.lanrevik.tcconfig.domain

import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    @Test
    fun parseKeyValuesTakesEqualsAndColonAndKeepsTheFirstValue() {
        assertEquals(mapOf("A" to "-1.5", "UID" to "5A3C"), parseKeyValues("a = -1.5, A:2 UID: 5A3C"))
        assertEquals(emptyMap<String, String>(), parseKeyValues("OK"))
    }
}
