package com.lanrevik.tcconfig.ui.navigation

import androidx.compose.runtime.Composable
import com.lanrevik.tcconfig.ui.screens.config.ConfigScreen
import com.lanrevik.tcconfig.ui.screens.connection.ConnectionScreen
import com.lanrevik.tcconfig.ui.screens.monitor.MonitorScreen

/** The Connection destination. */
@Composable
fun ConnectionRoute() = ConnectionScreen()

/** The Config destination. */
@Composable
fun ConfigRoute() = ConfigScreen()

/** The Monitor destination. */
@Composable
fun MonitorRoute() = MonitorScreen()
