/*
 * Renders the configuration form from one UI state and routes every edit and button to the view
 * model. Text fields change state only through the update* callbacks, while the buttons call
 * command methods guarded by one shared flag. The status card shows deviceStatus, which is
 * separate from the editable fields, so the two can differ. Command results arrive as
 * feedbackMessage and are shown as toasts.
 */
package com.lanrevik.tcconfig.ui.screens.config

import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrevik.tcconfig.R

/**
 * Device status card, PIN card, sensor and range settings with their Set buttons, and Apply all.
 * Device buttons are enabled while connected and no command is in flight.
 */
@Composable
fun ConfigScreen(viewModel: ConfigViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED. Each read of uiState sees the latest
    // emitted value and triggers recomposition when it changes.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // One flag gates every device button. With no connection, or while a command is in flight, all
    // of them disable together, so another command cannot be started from this screen until the
    // first finishes.
    val canSend = uiState.isConnected && !uiState.isTransacting

    // Each feedback message is shown once as a toast, then cleared.
    LaunchedEffect(uiState.feedbackMessage) {
        // Clearing sets the key to null, which relaunches the effect with nothing to show.
        uiState.feedbackMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearFeedback()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ConfigCard(R.string.config_device_status_title) {
            val status = uiState.deviceStatus
            StatusLine(R.string.config_label_sensor_type, status.sensorType)
            StatusLine(R.string.config_label_wire_mode, status.wireMode)
            // Min and max fill the format resource's placeholders in that order.
            StatusLine(R.string.config_label_range, stringResource(R.string.config_value_range_format, status.rangeMin, status.rangeMax))
            StatusLine(R.string.config_label_over_range, status.overRange)
            StatusLine(R.string.config_label_faults, status.faults)
            StatusLine(R.string.config_label_adc_cal, status.adcCalPts)
            StatusLine(R.string.config_label_dac_cal, status.dacCalPts)
            StatusLine(R.string.config_label_trim_cal, status.trimCalPts)
            StatusLine(R.string.config_label_calmode, status.calmode)
            Button(onClick = viewModel::readDeviceStatus, enabled = canSend) {
                Text(stringResource(R.string.btn_read_device))
            }
        }

        ConfigCard(R.string.config_auth_title) {
            // Text and color both follow isUnlocked: primary when unlocked, the error color when
            // locked.
            Text(
                stringResource(if (uiState.isUnlocked) R.string.config_auth_unlocked_status else R.string.config_auth_locked_status),
                color = if (uiState.isUnlocked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
            )
            // These are plain single-line fields with no masking. The buttons below pass no
            // arguments, so they act on the pin values held in view model state.
            ConfigField(uiState.pin, viewModel::updatePin, R.string.hint_pin)
            ConfigField(uiState.newPin, viewModel::updateNewPin, R.string.hint_new_pin)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = viewModel::unlockSession, enabled = canSend) { Text(stringResource(R.string.btn_unlock)) }
                OutlinedButton(onClick = viewModel::lockSession, enabled = canSend) { Text(stringResource(R.string.btn_lock)) }
                OutlinedButton(onClick = viewModel::setPin, enabled = canSend) { Text(stringResource(R.string.btn_change_pin)) }
            }
        }

        ConfigCard(R.string.config_sensor_properties_title) {
            ConfigField(uiState.sensorType, viewModel::updateSensorType, R.string.hint_sensor_type)
            SetButton(R.string.btn_set_type, viewModel::setSensorType, canSend)
            ConfigField(uiState.wireMode, viewModel::updateWireMode, R.string.hint_wire_mode)
            SetButton(R.string.btn_set_wire, viewModel::setWireMode, canSend)
        }

        ConfigCard(R.string.config_engineering_range_title) {
            ConfigField(uiState.rangeMin, viewModel::updateRangeMin, R.string.hint_range_min)
            ConfigField(uiState.rangeMax, viewModel::updateRangeMax, R.string.hint_range_max)
            SetButton(R.string.btn_set_range, viewModel::setRange, canSend)
            ConfigField(uiState.overRange, viewModel::updateOverRange, R.string.hint_over_range)
            SetButton(R.string.btn_set_over_range, viewModel::setOverRange, canSend)
        }

        // Uses the same guard as the individual Set buttons; which settings it sends is decided by
        // applyAll.
        Button(onClick = viewModel::applyAll, enabled = canSend, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.config_apply_all))
        }
    }
}

@Composable
private fun ConfigCard(@StringRes title: Int, content: @Composable ColumnScope.() -> Unit) {
    Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun StatusLine(@StringRes label: Int, value: String) {
    Text("${stringResource(label)}: $value")
}

@Composable
private fun ConfigField(value: String, onValueChange: (String) -> Unit, @StringRes label: Int) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(stringResource(label)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun SetButton(@StringRes text: Int, onClick: () -> Unit, enabled: Boolean) {
    OutlinedButton(onClick = onClick, enabled = enabled) { Text(stringResource(text)) }
}
