/*
 * One polled reading, with its timestamp and values kept as display text.
 */
package com.lanrevik.tcconfig.ui.screens.monitor

data class LogEntry(
    val timestamp: String,
    val temp: String,
    val rtdOhms: String
)
