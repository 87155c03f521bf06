/*
 * Hosts the trim calibration screen in the shared calibration scaffold, wiring in the view model's
 * feedback, clear-all action and CSV export. It also supplies small composables for the body's
 * fixed labels. The confirm flag is remembered here and given both to the scaffold, which shows
 * the dialog and resets the flag, and to TrimCalScreenBody.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrevik.tcconfig.domain.TrimCalibrationPoint
import com.lanrevik.tcconfig.domain.TrimPointState

/**
 * The trim calibration screen: TrimCalScreenBody over its view model, the CSV export picker and
 * the clear-all confirmation.
 */
@Composable
fun TrimCalScreen(viewModel: TrimCalViewModel = viewModel()) {
    val state = viewModel.uiState.collectAsStateWithLifecycle()
    // first throws if no point carries currentPointIndex, so the state must always contain the
    // current point.
    val point = state.value.points.first { it.index == state.value.currentPointIndex }
    val confirm = remember { mutableStateOf(false) }
    val exportLauncher = rememberCsvExportLauncher(viewModel::exportCsv)
    CalibrationScaffold(
        feedbackMessage = state.value.feedbackMessage,
        clearFeedback = viewModel::clearFeedback,
        confirm = confirm,
        confirmText = "همه نقاط کالیبراسیون دما پاک شوند؟",
        onConfirm = viewModel::clearAll,
    ) { padding ->
        TrimCalScreenBody(padding, state, point, viewModel, exportLauncher, confirm)
    }
}

/** The point's number, with a check mark once it is captured. */
@Composable
internal fun TrimCalPointLabel(p: TrimCalibrationPoint) {
    // Only state OK adds the mark: point 4 in state OK shows "4 ✓", while any other state shows
    // just "4".
    Text(if (p.state == TrimPointState.OK) "${p.index} ✓" else "${p.index}")
}

@Composable
internal fun TrimCalTrueRefLabel() = Text("دمای مرجع واقعی (درجه سانتی‌گراد)")

@Composable
internal fun TrimCalPrevLabel() = Text("قبلی")

@Composable
internal fun TrimCalCaptureLabel() = Text("ثبت نقطه")

@Composable
internal fun TrimCalNextLabel() = Text("بعدی")

@Composable
internal fun TrimCalReadTableLabel() = Text("خواندن جدول")

@Composable
internal fun TrimCalSaveLabel() = Text("ذخیره در حافظه")

@Composable
internal fun TrimCalExportLabel() = Text("ارسال CSV")

@Composable
internal fun TrimCalClearAllLabel() = Text("پاک‌سازی همه")
