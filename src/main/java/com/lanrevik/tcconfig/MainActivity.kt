/*
 * Builds the whole UI inside one Material theme: a modal navigation drawer wrapping a Scaffold.
 * The nav controller, drawer state and coroutine scope are created once and shared by the drawer
 * sheet, the top bar and the NavHost. Those builders each return a composable lambda, which is
 * invoked here.
 */
package com.lanrevik.tcconfig

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.lanrevik.tcconfig.ui.navigation.DrawerSheetContent
import com.lanrevik.tcconfig.ui.navigation.NavHostContent
import com.lanrevik.tcconfig.ui.navigation.Screen
import com.lanrevik.tcconfig.ui.navigation.TopBarContent

/**
 * The app's only activity: the navigation drawer over a Scaffold whose top bar names the current
 * screen and whose content is the NavHost.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val navController = rememberNavController()
                val drawerState = rememberDrawerState(DrawerValue.Closed)
                val scope = rememberCoroutineScope()
                // currentBackStackEntryAsState recomposes this block after every navigation, so
                // the route and everything derived from it follow the back stack.
                val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
                // Before the NavHost has a destination, or for a route no Screen matches, the
                // title falls back to Screen.Connection.
                val currentScreen = Screen.values().firstOrNull { it.route == currentRoute } ?: Screen.Connection
                // The drawer builder returns a function of the sheet's ColumnScope, which is why
                // it is called as drawerSheet(this).
                val drawerSheet = DrawerSheetContent(LocalContext.current, currentRoute, navController, scope, drawerState)
                ModalNavigationDrawer(
                    drawerState = drawerState,
                    drawerContent = { ModalDrawerSheet { drawerSheet(this) } }
                ) {
                    // The trailing () runs the built top bar; NavHostContent's result is likewise
                    // applied to the Scaffold's padding.
                    Scaffold(topBar = { TopBarContent(currentScreen, scope, drawerState)() }) { padding ->
                        NavHostContent(navController)(padding)
                    }
                }
            }
        }
    }
}
