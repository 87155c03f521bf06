/*
 * Builds the navigation drawer's contents: a header with the branding text and a text button that
 * opens the website through an ACTION_VIEW intent, a divider, and one NavigationDrawerItem for
 * each entry returned by Screen.values(). An item is highlighted when its route equals
 * currentRoute. Clicking it navigates through navController and then launches drawerState.close()
 * in scope. currentRoute is fixed when the instance is built, so the highlighted item changes only
 * when a new instance is created with a different route.
 */
package com.lanrevik.tcconfig.ui.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.lanrevik.tcconfig.R
import com.lanrevik.tcconfig.ui.shared.DrawerItemLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Encapsulates the Navigation Drawer UI and behavior.
 *
 * @param context context used for external intents (e.g. the website)
 * @param currentRoute current destination route used for NavigationDrawerItem selected state
 * @param navController navigation controller for drawer-driven route changes
 * @param scope UI coroutine scope used for closing the drawer
 * @param drawerState reference to the drawer state for closing after navigation
 */
class DrawerSheetContent(
    private val context: Context,
    private val currentRoute: String?,
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val drawerState: DrawerState
) {
    /**
     * Emits the header Column, then the divider and items as siblings in the caller's layout, so
     * the enclosing container decides how they stack.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Header block, padded by 25 dp, stacks the title and the website link at the top-left.
        Column(
            modifier = Modifier.padding(25.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Drawer header branding
            Text(
                text = stringResource(R.string.nav_drawer_branding_text),
                color = Color(0xFF17212B),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            // Website button
            TextButton(
                onClick = {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example")))
                },
                contentPadding = ButtonDefaults.TextButtonContentPadding
            ) {
                // Underlined blue text styled as a link; the enclosing TextButton handles the
                // click.
                Text(
                    text = "www.company.example",
                    textDecoration = TextDecoration.Underline,
                    color = Color.Blue
                )
            }
        }

        // Separates the header from the list of destinations.
        HorizontalDivider()

        // One item per entry, in the order Screen.values() returns them; a null currentRoute
        // leaves every item unselected.
        Screen.values().forEach { screen ->
            val labelText = stringResource(screen.titleResId)
            NavigationDrawerItem(
                label = { DrawerItemLabel(labelText) },
                selected = currentRoute == screen.route,
                onClick = {
                    navController.navigate(screen.route) {
                        // Pops every destination above Connection and saves their state, while
                        // Connection itself stays, so repeated drawer taps don't grow the back
                        // stack; for example, choosing Monitor from Connection → Config leaves
                        // Connection → Monitor.
                        popUpTo(Screen.Connection.route) { saveState = true }
                        // Reselecting the destination already on top reuses it instead of pushing
                        // a second copy.
                        launchSingleTop = true
                        // Brings back state saved for this route by an earlier popUpTo with
                        // saveState, such as Config's state after leaving it and returning.
                        restoreState = true
                    }
                    // Ensure the drawer closes after selecting a destination
                    scope.launch { drawerState.close() }
                },
                modifier = Modifier.padding(
                    horizontal = 12.dp,
                    vertical = 4.dp
                )
            )
        }
    }
}
