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
internal fun TrimCalScreenPointLabel(p: TrimCalibrationPoint) {
    Text(if (p.state == TrimPointState.OK) "${p.index} ✓" else "${p.index}")
}

@Composable
internal fun TrimCalScreenLabel1() = Text("دمای مرجع واقعی (درجه سانتی‌گراد)")

@Composable
internal fun TrimCalScreenLabel2() = Text("قبلی")

@Composable
internal fun TrimCalScreenLabel3() = Text("ثبت نقطه")

@Composable
internal fun TrimCalScreenLabel4() = Text("بعدی")

@Composable
internal fun TrimCalScreenLabel5() = Text("خواندن جدول")

@Composable
internal fun TrimCalScreenLabel6() = Text("ذخیره در حافظه")

@Composable
internal fun TrimCalScreenLabel7() = Text("ارسال CSV")

@Composable
internal fun TrimCalScreenLabel8() = Text("پاک‌سازی همه")
