package com.lanrevik.tcconfig.ui.navigation

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.lanrevik.tcconfig.ui.shared.AppTopBar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Encapsulates the top bar UI and navigation trigger callback.
 *
 * The title is derived from the current [Screen]'s string resource.
 *
 * @param currentScreen currently active [Screen], determines title text
 * @param scope UI coroutine scope for opening the drawer
 * @param drawerState drawer state reference opened from the top bar
 */
class TopBarContent(
    private val currentScreen: Screen,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    /**
     * Called again on each recomposition, so the title follows whatever currentScreen was passed
     * in.
     */
    @Composable
    operator fun invoke() {
        val titleText = stringResource(currentScreen.titleResId)
        // Opening the drawer suspends, so the click callback launches it in scope instead of
        // calling it directly.
        AppTopBar(
            title = titleText,
            onOpenDrawer = { scope.launch { drawerState.open() } }
        )
    }
}
