package com.lanrevik.tcconfig.domain

/**
 * Pulls `KEY=value` (or `KEY:value`) pairs out of a line of text.
 *
 * Returns a map keyed by the upper-cased key name. Later duplicates are ignored so the
 * first reported value for a key wins.
 */
fun parseKeyValues(text: String): Map<String, String> {
    val pairs = LinkedHashMap<String, String>()
    for (match in KEY_VALUE_REGEX.findAll(text)) {
        val key = match.groupValues[1].uppercase()
        if (!pairs.containsKey(key)) {
            pairs[key] = match.groupValues[2]
        }
    }
    return pairs
}

/**
 * Values stop at the first character outside letters, digits, _, ., + or -, so "a = -1.5, A:2"
 * gives {A=-1.5}.
 */
private val KEY_VALUE_REGEX = Regex("""([A-Za-z_][A-Za-z0-9_]*)\s*[=:]\s*([0-9A-Za-z_.+\-]+)""")
