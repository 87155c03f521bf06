package com.lanrevik.tcconfig.data

/**
 * SerialBuffer: reassembles fragmented serial data into complete lines
 * before handing them on.
 */
class SerialBuffer(private val onLineReceived: (String) -> Unit) {
    private val buffer = StringBuilder()

    @Synchronized
    fun processBytes(data: ByteArray, length: Int) {
        val chunk = String(data, 0, length, Charsets.UTF_8)
        buffer.append(chunk)

        // Search for complete lines (terminated by \n)
        var newlineIndex = buffer.indexOf('\n')
        while (newlineIndex != -1) {
            // Strips a trailing carriage return so CRLF and LF lines match; empty lines are
            // skipped.
            val line = buffer.substring(0, newlineIndex).trimEnd('\r')
            if (line.isNotEmpty()) {
                onLineReceived(line)
            }
            // Removes the line and its newline; any unterminated tail waits for later bytes.
            buffer.delete(0, newlineIndex + 1)
            newlineIndex = buffer.indexOf('\n')
        }
    }

    @Synchronized
    fun clear() {
        buffer.clear()
    }
}
