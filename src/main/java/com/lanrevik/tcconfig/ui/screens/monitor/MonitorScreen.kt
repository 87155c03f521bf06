/*
 * Shows live monitoring: a polling toggle, a card of the latest telemetry, a scrolling log, and
 * CSV export of that log through the create-document picker. All displayed data comes from the
 * view model's UI state. The screen itself only toggles polling and requests the CSV text when the
 * user saves.
 */
package com.lanrevik.tcconfig.ui.screens.monitor

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrevik.tcconfig.R

/**
 * Start/stop polling, the live telemetry of the last reply, the poll log (newest first) and the
 * CSV export of that log to a file the user picks.
 */
@Composable
fun MonitorScreen(viewModel: MonitorViewModel = viewModel()) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // These strings are resolved during composition because the picker callback runs outside it.
    val successMsg = stringResource(R.string.toast_monitor_export_success)
    val failedPrefix = stringResource(R.string.toast_monitor_export_failed_prefix)

    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        // A cancelled picker gives no uri and nothing is written.
        if (uri == null) return@rememberLauncherForActivityResult
        // A missing stream, or any exception while opening or writing, gives the failure toast
        // with the exception message appended; a null message is appended as the text "null".
        val message = try {
            val stream = context.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("no output stream")
            // The CSV is generated when the file is chosen, so it includes every entry logged up
            // to then. use closes the stream even if the write throws.
            stream.use { it.write(viewModel.generateCsvContent().toByteArray(Charsets.UTF_8)) }
            successMsg
        } catch (e: Exception) {
            failedPrefix + e.message
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Enabled whenever connected, regardless of isTransacting; the label follows
            // isPolling.
            Button(onClick = viewModel::togglePolling, enabled = uiState.isConnected) {
                Text(stringResource(if (uiState.isPolling) R.string.btn_monitor_stop_polling else R.string.btn_monitor_start_polling))
            }
            // Export stays enabled while disconnected and writes whatever log is currently held.
            OutlinedButton(onClick = { exportLauncher.launch("monitor_log.csv") }) {
                Text(stringResource(R.string.btn_monitor_export_csv))
            }
        }

        Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    stringResource(R.string.monitor_live_telemetry_title),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                uiState.telemetry.forEach { (key, value) -> Text("$key: $value", fontFamily = FontFamily.Monospace) }
            }
        }

        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // asReversed gives a reversed view without copying, so the last entry in logs is drawn
            // at the top.
            items(uiState.logs.asReversed()) { entry ->
                Text(
                    stringResource(R.string.monitor_log_timestamp_format, entry.timestamp, entry.temp, entry.rtdOhms),
                    fontFamily = FontFamily.Monospace
                )
            }
        }
    }
}
