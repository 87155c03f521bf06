/*
 * Renders the DAC output calibration UI in Compose and routes every user action to
 * DacCalViewModel, while the view model's uiState flow drives what is shown. DacCalScreen collects
 * that state, picks the current point, and builds the save-confirmation flag and the CSV export
 * and import launchers, then hands them all to DacCalContent inside CalibrationScaffold.
 * DacCalContent shows only an enter-calibration prompt until calibration mode is active. After
 * that it shows the point selector, a raw-count slider with jog buttons, the measured-current
 * field, and the navigation, CSV, reset and save controls.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrevik.tcconfig.domain.DacCalibrationPoint
import com.lanrevik.tcconfig.domain.DacPointState

/**
 * Stateless apart from the step-menu flag: it reads the shared state and the current point, and
 * every change goes back through viewModel calls or the launchers passed in by DacCalScreen.
 */
@Composable
private fun DacCalContent(
    viewModel: DacCalViewModel,
    padding: PaddingValues,
    state: State<DacCalUiState>,
    p: DacCalibrationPoint?,
    confirmDialog: MutableState<Boolean>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    Column(
        modifier = Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // return@Column ends the Column's content lambda early, so outside calibration mode
        // nothing below the enter button is composed.
        if (!state.value.isCalModeActive) {
            Text("کالیبراسیون خروجی DAC", style = MaterialTheme.typography.headlineSmall)
            Text("برای شروع، حالت کالیبراسیون را فعال کنید.")
            // Uses the same gate as the capture button, connected and not mid-transaction, so
            // calibration cannot start while another device exchange is running.
            Button(
                onClick = { viewModel.enterCalMode() },
                enabled = state.value.isConnected && !state.value.isTransacting,
            ) { Text("فعال‌سازی کالیبراسیون") }
            return@Column
        }
        // p is null when no point's index equals currentPointIndex; the screen then stays empty
        // below the prompt instead of failing on p.
        if (p == null) return@Column
        Text("نقاط کالیبراسیون DAC", style = MaterialTheme.typography.headlineSmall)

        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One button per point jumps straight to it. The when is used as an expression, so it
            // must cover every DacPointState; OK, STAGED and IDLE are the full set.
            for (cp in state.value.points) {
                Button(
                    onClick = { viewModel.goToPoint(cp.index) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = when (cp.state) {
                            DacPointState.OK -> MaterialTheme.colorScheme.tertiary
                            DacPointState.STAGED -> MaterialTheme.colorScheme.secondary
                            DacPointState.IDLE -> MaterialTheme.colorScheme.surfaceVariant
                        }
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
                ) { Text("${cp.index}", fontFamily = FontFamily.Monospace) }
            }
        }
        // Points run from 1 to 9, as the prev and next bounds below show, so point 3 fills 3/9 ≈
        // 0.33 of the bar and point 9 fills all of it.
        LinearProgressIndicator(progress = { state.value.currentPointIndex / 9f }, modifier = Modifier.fillMaxWidth())

        Text("نقطه ${p.index} از ۹", style = MaterialTheme.typography.titleMedium)
        Text("جریان هدف: %.2f میلی‌آمپر".format(p.targetMa))
        // The slider works in floats. toLong truncates the dragged value toward zero before it
        // reaches setRawCount, so the stored count is always a whole number.
        Slider(
            value = p.rawCount.toFloat(),
            onValueChange = { viewModel.setRawCount(p.index, it.toLong()) },
            valueRange = 0f..DacCalViewModel.DAC_MAX_COUNT.toFloat(),
        )
        Text("مقدار خام: %,d".format(p.rawCount), fontFamily = FontFamily.Monospace)
        // Full-scale 24-bit raw count corresponds to 20 mA
        Text("جریان تقریبی: %.2f میلی‌آمپر".format(p.rawCount.toDouble() / DacCalViewModel.DAC_MAX_COUNT * 20.0))

        // The open state of the menu lives only in the UI, not in the view model, so it is lost
        // when the screen leaves composition.
        val showStepMenu = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(onClick = { showStepMenu.value = true }) {
                Text("گام: ${formatStep(state.value.jogStep)}")
            }
            DropdownMenu(expanded = showStepMenu.value, onDismissRequest = { showStepMenu.value = false }) {
                // Picking a step stores it in the view model and closes the menu; both nudge
                // buttons then use that step.
                for (step in DacCalViewModel.JOG_STEPS) {
                    DropdownMenuItem(
                        text = { Text(formatStep(step)) },
                        onClick = {
                            viewModel.setJogStep(step)
                            showStepMenu.value = false
                        },
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons share viewModel::nudge and differ only in the sign passed, −1 or +1,
            // alongside the current jog step.
            RepeatableNudgeButton("−", -1, state.value.jogStep, viewModel::nudge, Modifier.weight(1f))
            RepeatableNudgeButton("+", 1, state.value.jogStep, viewModel::nudge, Modifier.weight(1f))
        }

        // The field shows measuredMa as text and sends each edit as the raw string, so any parsing
        // happens in updateMeasuredMa.
        OutlinedTextField(
            value = p.measuredMa,
            onValueChange = { viewModel.updateMeasuredMa(p.index, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("جریان اندازه‌گیری شده (میلی‌آمپر)") },
        )

        // Capture is gated like entering calibration mode, so a capture cannot overlap a
        // transaction already in progress.
        Button(
            onClick = { viewModel.captureAndApply(p.index) },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.value.isConnected && !state.value.isTransacting,
        ) { Text("ثبت این نقطه") }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Disabled at point 1 and, on the next line, at point 9, which keeps navigation inside
            // the 1..9 range.
            OutlinedButton(onClick = { viewModel.prevPoint() }, modifier = Modifier.weight(1f), enabled = p.index > 1) { Text("قبلی") }
            OutlinedButton(onClick = { viewModel.nextPoint() }, modifier = Modifier.weight(1f), enabled = p.index < 9) { Text("بعدی") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Launches the export picker with a suggested file name; writing the file is left to
            // viewModel.exportCsv through rememberCsvExportLauncher.
            OutlinedButton(onClick = { exportLauncher.launch("dac_calibration.csv") }, modifier = Modifier.weight(1f)) { Text("ارسال CSV") }
            // The array holds the MIME types that the OpenDocument picker filters on.
            OutlinedButton(onClick = { importLauncher.launch(arrayOf("text/*", "text/csv")) }, modifier = Modifier.weight(1f)) { Text("دریافت CSV") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Calls exitCalMode; once isCalModeActive turns false, the enter-calibration prompt at
            // the top shows again.
            OutlinedButton(onClick = { viewModel.exitCalMode() }, modifier = Modifier.weight(1f)) { Text("شروع مجدد") }
            OutlinedButton(onClick = { viewModel.clearTable() }, modifier = Modifier.weight(1f)) { Text("پاک‌سازی همه") }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = { viewModel.resetPoint() }, modifier = Modifier.weight(1f)) { Text("تنظیم مجدد نقطه") }
            // Saving is not done directly: this only raises confirmDialog, and CalibrationScaffold
            // calls saveToFlash after the user confirms.
            TextButton(onClick = { confirmDialog.value = true }, modifier = Modifier.weight(1f)) { Text("ذخیره روی دستگاه") }
        }
    }
}

/**
 * The DAC calibration screen: DacCalContent over its view model, the save confirmation, and the
 * CSV export and import pickers.
 */
@Composable
fun DacCalScreen(viewModel: DacCalViewModel = viewModel()) {
    // The uiState flow is collected only while the lifecycle is at least STARTED, so recomposition
    // follows the view model only while the screen is visible.
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // Picks the point whose index matches currentPointIndex, not the list position, so the list
    // order does not matter.
    val p = state.value.points.firstOrNull { it.index == state.value.currentPointIndex }
    val confirmDialog = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val exportLauncher = rememberCsvExportLauncher(viewModel::exportCsv)
    // A null uri from a cancelled picker is ignored, as is a null stream. Otherwise the whole file
    // is read, decoded as UTF-8 and passed to importCsv, and use closes the stream afterwards.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { input -> viewModel.importCsv(input.readBytes().decodeToString()) } }
    }
    // The confirmation state is shared: DacCalContent sets confirmDialog, and the scaffold reads
    // it to show the dialog and run saveToFlash.
    CalibrationScaffold(
        feedbackMessage = state.value.feedbackMessage,
        clearFeedback = viewModel::clearFeedback,
        confirm = confirmDialog,
        confirmText = "جدول کالیبراسیون DAC روی دستگاه ذخیره شود؟",
        onConfirm = viewModel::saveToFlash,
    ) { padding ->
        DacCalContent(viewModel, padding, state, p, confirmDialog, exportLauncher, importLauncher)
    }
}
