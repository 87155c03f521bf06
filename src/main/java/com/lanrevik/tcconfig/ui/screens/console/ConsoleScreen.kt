/*
 * Renders a console for entering tc commands and reading their log output, with all content drawn
 * from the view model's uiState flow. The composable collects that state, lists the log entries in
 * a lazy column that follows new entries, and passes every typing, sending, history and clearing
 * action back to the view model. Apart from the remembered scroll position it keeps no state of
 * its own. The input field and the Send button are enabled only while uiState reports a
 * connection.
 */
package com.lanrevik.tcconfig.ui.screens.console

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * The default viewModel() call returns the instance scoped to the nearest ViewModelStoreOwner, so
 * recompositions reuse the same view model. A caller may also pass one in.
 */
@Composable
fun ConsoleScreen(
    viewModel: ConsoleViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state value triggers
    // recomposition of everything that reads uiState.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The list state is remembered, so the scroll position survives recompositions caused by new
    // state, and the effect below can drive it.
    val listState = rememberLazyListState()

    // Auto-scroll to bottom when new logs arrive
    LaunchedEffect(uiState.logs.size) {
        // The effect is keyed on the log count, so it restarts only when that count changes.
        // Replacing an entry without changing the count does not scroll. The guard matters because
        // clearing drops the size to 0, which re-runs the effect, and lastIndex of an empty list
        // is -1. For example, going from 5 to 6 entries scrolls to index 5.
        if (uiState.logs.isNotEmpty()) {
            listState.animateScrollToItem(uiState.logs.lastIndex)
        }
    }

    // The keyboard's Send action and the Send button share this one lambda, so both take the same
    // path into the view model.
    val handleSend = { viewModel.sendCommand() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Logs list area
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.tertiary
            )
        ) {
            // Only visible rows are composed. Passing listState here is what lets the effect above
            // scroll this list.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(12.dp),
                state = listState
            ) {
                // For example, "[10:00] → show" yields "→ show" after the first "] ", so it
                // renders bold. An entry without "] " is checked whole, so one that itself begins
                // with "→ " is also bold.
                items(uiState.logs) { logEntry ->
                    val isCommand = logEntry.substringAfter("] ").startsWith("→ ")
                    // Entries with "→ " after the timestamp are echoed commands and render extra
                    // bold; everything else is output.
                    Text(
                        text = logEntry,
                        style = TextStyle(
                            fontFamily = FontFamily.Monospace,
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                            fontWeight = if (isCommand) FontWeight.ExtraBold else FontWeight.Normal
                        )
                    )
                }
            }
        }

        // Boxed nav and input row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each arrow is 24dp, so the stacked pair stays within the height of the 56dp field
            // beside it. True steps back to older entries (the up arrow), false steps forward.
            Column {
                IconButton(
                    onClick = { viewModel.navigateHistory(true) },
                    modifier = Modifier.size(24.dp)
                ) {
                    // The content descriptions are what accessibility services announce for these
                    // icon-only buttons.
                    Icon(Icons.Default.KeyboardArrowUp, contentDescription = "History Up")
                }
                IconButton(
                    onClick = { viewModel.navigateHistory(false) },
                    modifier = Modifier.size(24.dp)
                ) {
                    Icon(Icons.Default.KeyboardArrowDown, contentDescription = "History Down")
                }
            }

            // Input text field box
            OutlinedTextField(
                value = uiState.inputText,
                onValueChange = viewModel::updateInput,
                modifier = Modifier.weight(1f),
                enabled = uiState.isConnected,
                textStyle = LocalTextStyle.current.copy(fontFamily = FontFamily.Monospace),
                placeholder = { Text("Enter tc command", fontFamily = FontFamily.Monospace) },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { handleSend() }),
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface
                )
            )

            // Boxed Send button
            Button(
                onClick = handleSend,
                modifier = Modifier.height(56.dp),
                enabled = uiState.isConnected && uiState.inputText.isNotBlank(),
                shape = RoundedCornerShape(8.dp)
            ) {
                // The button is 56dp tall to match the text field. It is enabled only while
                // connected and while the input has non-whitespace text, so input of only spaces
                // keeps it disabled.
                Text("Send", fontFamily = FontFamily.Monospace)
            }
        }

        // Clear button
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End
        ) {
            // Clearing is not gated on the connection, so logs can be cleared while disconnected.
            // The count change re-runs the scroll effect, and its empty-list guard skips the
            // scroll.
            TextButton(
                onClick = viewModel::clearLogs
            ) {
                Text("Clear", fontFamily = FontFamily.Monospace)
            }
        }
    }
}
