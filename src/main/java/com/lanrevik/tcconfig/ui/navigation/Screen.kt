package com.lanrevik.tcconfig.ui.navigation

import androidx.annotation.StringRes
import com.lanrevik.tcconfig.R

/**
 * Declaration order fixes ordinal and entries order: Connection, Config, Monitor, Console, DacCal,
 * TrimCal.
 */
enum class Screen(val route: String, @StringRes val titleResId: Int) {
    Connection("connection", R.string.nav_title_connection),
    Config("config", R.string.nav_title_config),
    Monitor("monitor", R.string.nav_title_monitor),
    Console("console", R.string.nav_title_console),
    DacCal("dac_cal", R.string.nav_title_dac_cal),
    TrimCal("trim_cal", R.string.nav_title_trim_cal)
}
