/*
 * Hosts the app's navigation graph, mapping each Screen route to the composable shown for it.
 * Navigation calls on the supplied navController, such as those made from the drawer, choose which
 * destination this host renders. paddingValues from the caller insets the whole graph.
 */
package com.lanrevik.tcconfig.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.lanrevik.tcconfig.ui.screens.calibration.DacCalScreen
import com.lanrevik.tcconfig.ui.screens.calibration.TrimCalScreen
import com.lanrevik.tcconfig.ui.screens.console.ConsoleScreen

/**
 * Encapsulates the NavHost that renders app destinations.
 */
class NavHostContent(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // Connection is the start destination and also the route the drawer pops back to, so it
        // stays at the bottom of the back stack.
        NavHost(
            navController = navController,
            startDestination = Screen.Connection.route,
            modifier = Modifier.padding(paddingValues)
        ) {
            // Only these six routes are registered; navigating to any other route string makes
            // NavController.navigate throw.
            composable(Screen.Connection.route) { ConnectionRoute() }
            composable(Screen.Config.route) { ConfigRoute() }
            composable(Screen.Monitor.route) { MonitorRoute() }
            composable(Screen.Console.route) { ConsoleScreen() }
            composable(Screen.DacCal.route) { DacCalScreen() }
            composable(Screen.TrimCal.route) { TrimCalScreen() }
        }
    }
}
