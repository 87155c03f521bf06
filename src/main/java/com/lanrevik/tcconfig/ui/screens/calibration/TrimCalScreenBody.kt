/*
 * Lays out a scrollable calibration screen for five temperature points. It reads everything from a
 * TrimCalUiState snapshot and the currently selected TrimCalibrationPoint, and passes each user
 * action to TrimCalViewModel. The point buttons, previous and next, capture, table read and flash
 * save all go through the view model, so the caller must recompose with a fresh state and point
 * after each change. CSV export is handed to the caller's activity result launcher, and clear-all
 * only sets the shared confirm flag, leaving the confirmation step to the caller.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrevik.tcconfig.domain.TrimCalibrationPoint
import com.lanrevik.tcconfig.domain.TrimPointState

@Composable
internal fun TrimCalScreenBody(
    padding: PaddingValues,
    state: State<TrimCalUiState>,
    point: TrimCalibrationPoint,
    viewModel: TrimCalViewModel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    confirm: MutableState<Boolean>,
) {
    Column(
        Modifier
            .padding(padding)
            .padding(16.dp)
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "کالیبراسیون دما",
            style = MaterialTheme.typography.headlineSmall
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Adds one equally weighted button per entry in points, so the row splits its width
            // evenly however many points exist, and tapping a button selects that point by its
            // index.
            state.value.points.forEach { p ->
                Button(onClick = { viewModel.goToPoint(p.index) }, modifier = Modifier.weight(1f)) {
                    TrimCalPointLabel(p)
                }
            }
        }
        // Progress is currentPointIndex divided by 5 with no clamping, so index 3 fills 60% of the
        // bar and index 5 fills all of it.
        LinearProgressIndicator(progress = { state.value.currentPointIndex / 5f }, modifier = Modifier.fillMaxWidth())
        Text(
            "نقطه ${point.index} از ۵",
            style = MaterialTheme.typography.titleMedium
        )
        // Shows the live reading with two decimals, or a dash while liveTemp is null.
        Text(
            "دمای اندازه‌گیری‌شده: ${
                state.value.liveTemp?.let { "%.2f درجه سانتی‌گراد".format(it) } ?: "—"
            }"
        )
        // Each keystroke goes straight to updateTrueRef for this point's index. The field only
        // ever shows point.trueRefTemp as passed back in, so typed text appears only once the view
        // model stores it.
        OutlinedTextField(
            value = point.trueRefTemp,
            onValueChange = { v ->
                viewModel.updateTrueRef(point.index, v)
            },
            label = {
                TrimCalTrueRefLabel()
            },
            modifier = Modifier.fillMaxWidth(),
        )
        // The captured device temperature is shown only when the point's state is OK, and any
        // other state shows the not-yet-captured message. Even in the OK state, a null
        // measuredTemp prints a dash.
        Text(
            if (point.state == TrimPointState.OK) {
                "ثبت شد؛ دمای دستگاه: ${
                    point.measuredTemp?.let { "%.2f".format(it) } ?: "—"
                } درجه"
            } else {
                "این نقطه هنوز ثبت نشده است"
            }
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Previous is disabled on point 1 and Next on point 5, which treats indices as 1-based
            // and running from 1 to 5.
            OutlinedButton(
                onClick = PrevPointAction(viewModel),
                enabled = point.index > 1,
                modifier = Modifier.weight(1f),
            ) { TrimCalPrevLabel() }
            // Capture can be tapped only while isConnected is true and isTransacting is false.
            Button(
                onClick = { viewModel.capturePoint(point.index) },
                enabled = state.value.isConnected && !state.value.isTransacting,
                modifier = Modifier.weight(1f),
            ) { TrimCalCaptureLabel() }
            OutlinedButton(
                onClick = NextPointAction(viewModel),
                enabled = point.index < 5,
                modifier = Modifier.weight(1f),
            ) {
                TrimCalNextLabel()
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Reading the table and saving to flash have no enabled condition here, so both stay
            // tappable even while disconnected or during a transaction.
            OutlinedButton(
                onClick = ReadTableAction(viewModel),
                modifier = Modifier.weight(1f),
            ) { TrimCalReadTableLabel() }
            OutlinedButton(
                onClick = SaveToFlashAction(viewModel),
                modifier = Modifier.weight(1f),
            ) { TrimCalSaveLabel() }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The launcher receives only a suggested file name, and the chosen Uri is delivered to
            // whichever callback registered the launcher.
            OutlinedButton(
                onClick = { exportLauncher.launch("temperature_calibration.csv") },
                modifier = Modifier.weight(1f),
            ) { TrimCalExportLabel() }
            // Only raises the confirm flag; nothing is cleared here, and acting on the flag is
            // left to the caller.
            TextButton({ confirm.value = true }, modifier = Modifier.weight(1f)) { TrimCalClearAllLabel() }
        }
    }
}
