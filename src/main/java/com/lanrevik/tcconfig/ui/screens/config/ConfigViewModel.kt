/*
 * Holds the editable form for a device configuration screen and turns user actions into commands
 * sent through UsbRepository. Each update setter rewrites one field of the private state flow.
 * Each action launches a coroutine that marks the state as transacting, sends a command built by
 * CommandBuilder, treats a reply containing "OK" as success and writes a feedback message. The
 * public state merges the private state with the repository's connection state, so isConnected is
 * derived, not stored. applyAll checks the unlock flag and the numeric fields before sending four
 * commands in turn, and readDeviceStatus copies parsed reply values back into the form.
 */
package com.lanrevik.tcconfig.ui.screens.config

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrevik.tcconfig.data.ConnectionState
import com.lanrevik.tcconfig.data.UsbRepository
import com.lanrevik.tcconfig.domain.CommandBuilder
import com.lanrevik.tcconfig.domain.DeviceStatus
import com.lanrevik.tcconfig.domain.parseKeyValues
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ConfigViewModel : ViewModel() {

    private val repository = UsbRepository.getInstance()

    private val _uiState = MutableStateFlow(ConfigUiState())
    /**
     * Any isConnected value held in _uiState is overwritten on every emission, so any repository
     * state other than CONNECTED yields false. WhileSubscribed(5000) keeps the combine running for
     * 5 seconds after the last collector leaves, and collectors see a default ConfigUiState until
     * the first combined value arrives.
     */
    val uiState: StateFlow<ConfigUiState> = combine(
        _uiState,
        repository.connectionState
    ) { state, connectionState ->
        state.copy(isConnected = connectionState == ConnectionState.CONNECTED)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = ConfigUiState()
    )

    /**
     * The setters store raw text without validation; parsing and range checks happen only in
     * applyAll.
     */
    fun updateSensorType(type: String) {
        _uiState.update { it.copy(sensorType = type) }
    }

    fun updateWireMode(wire: String) {
        _uiState.update { it.copy(wireMode = wire) }
    }

    fun updateRangeMin(min: String) {
        _uiState.update { it.copy(rangeMin = min) }
    }

    fun updateRangeMax(max: String) {
        _uiState.update { it.copy(rangeMax = max) }
    }

    fun updateOverRange(value: String) {
        _uiState.update { it.copy(overRange = value) }
    }
    
    fun updatePin(value: String) {
        _uiState.update { it.copy(pin = value) }
    }

    fun updateNewPin(value: String) {
        _uiState.update { it.copy(newPin = value) }
    }

    fun clearFeedback() {
        _uiState.update { it.copy(feedbackMessage = null) }
    }

    fun setSensorType() {
        viewModelScope.launch {
            // Clearing feedbackMessage here stops an earlier result from showing while this
            // command is in flight.
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.setSensorType(_uiState.value.sensorType)
            // Only the first element of the reply list is inspected; an empty list gives null, so
            // success is false.
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            // contains("OK") is a substring check, so a reply with OK anywhere in it counts as
            // success.
            val success = resp?.contains("OK") == true
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (success) "Sensor type updated successfully." else "Failed to update Sensor type.") }
        }
    }

    fun setWireMode() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.setWireMode(_uiState.value.wireMode)
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            val success = resp?.contains("OK") == true
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (success) "Wire mode updated successfully." else "Failed to update Wire mode.") }
        }
    }

    fun setRange() {
        viewModelScope.launch {
            // Blank fields fall back to 0.0 and 850.0, but non-blank text is sent unparsed,
            // whereas applyAll rejects non-numeric values and min >= max.
            val min = _uiState.value.rangeMin.ifBlank { "0.0" }
            val max = _uiState.value.rangeMax.ifBlank { "850.0" }
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.setConfigRange(min, max)
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            val success = resp?.contains("OK") == true
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (success) "Range updated successfully." else "Failed to update Range.") }
        }
    }

    fun setOverRange() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.setConfigOverRange(_uiState.value.overRange)
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            val success = resp?.contains("OK") == true
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (success) "Over-range updated successfully." else "Failed to update Over-range.") }
        }
    }

    fun unlockSession() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.unlock(_uiState.value.pin)
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            val ok = resp?.contains("OK") == true
            // err separates a reply containing ERR from no reply or other text, which picks
            // between the two failure messages. isUnlocked is set to ok, so any failed attempt
            // also clears an earlier unlock.
            val err = resp?.contains("ERR") == true
            _uiState.update {
                it.copy(
                    isUnlocked = ok,
                    isTransacting = false,
                    feedbackMessage = when {
                        ok -> "Session unlocked."
                        err -> "Unlock failed: wrong PIN or already locked."
                        else -> "Unlock failed."
                    }
                )
            }
        }
    }

    fun lockSession() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            // The reply is ignored, so the session is marked locked locally whatever the device
            // answers, even when nothing comes back.
            repository.sendAndWait(CommandBuilder.lock(), 1)
            _uiState.update { it.copy(isUnlocked = false, isTransacting = false, feedbackMessage = "Session locked.") }
        }
    }

    fun setPin() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            // The current pin and newPin go out in one command, and neither field is cleared
            // afterwards.
            val cmd = CommandBuilder.changePin(_uiState.value.pin, _uiState.value.newPin)
            val resp = repository.sendAndWait(cmd, 1).firstOrNull()
            val ok = resp?.contains("OK") == true
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (ok) "PIN changed successfully." else "Failed to change PIN.") }
        }
    }

    fun applyAll() {
        // The snapshot s is taken once, so the commands sent later use these values even if the
        // user edits fields while they run.
        val s = _uiState.value
        val min = s.rangeMin.toDoubleOrNull()
        val max = s.rangeMax.toDoubleOrNull()
        val over = s.overRange.toDoubleOrNull()

        // The checks run in order and stop at the first failure without setting isTransacting. For
        // example, min "10" and max "5" give "Min must be less than Max", and overRange "60" fails
        // the inclusive 0.0..50.0 range.
        if (!s.isUnlocked) {
            _uiState.update { it.copy(feedbackMessage = "Unlock the device before applying configuration.") }
            return
        }
        if (min == null || max == null || min >= max) {
            _uiState.update { it.copy(feedbackMessage = "Min must be less than Max") }
            return
        }
        if (over == null || over !in 0.0..50.0) {
            _uiState.update { it.copy(feedbackMessage = "Over-range must be between 0 and 50.") }
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            // The commands are built from the original strings, not the parsed doubles, so the
            // text is sent exactly as typed.
            val commands = listOf(
                CommandBuilder.setSensorType(s.sensorType),
                CommandBuilder.setWireMode(s.wireMode),
                CommandBuilder.setConfigRange(s.rangeMin, s.rangeMax),
                CommandBuilder.setConfigOverRange(s.overRange)
            )
            var allOk = true
            // Every command is sent even after one fails; allOk only records whether any reply
            // lacked OK. sendAndWait is called here without a count argument, so its default
            // applies.
            commands.forEach { cmd ->
                val resp = repository.sendAndWait(cmd).firstOrNull()
                if (resp?.contains("OK") != true) allOk = false
            }
            _uiState.update { it.copy(isTransacting = false, feedbackMessage = if (allOk) "All configuration changes applied." else "Some configuration changes failed.") }
        }
    }

    fun readDeviceStatus() {
        viewModelScope.launch {
            _uiState.update { it.copy(isTransacting = true, feedbackMessage = null) }
            val cmd = CommandBuilder.getDeviceStatus()
            // The reply lines are joined with newlines into one string for parseKeyValues. An
            // empty list gives an empty string, which goes to the failure branch.
            val resp = repository.sendAndWait(cmd, 16, 2000L).joinToString("\n")

            // An ERR anywhere in the joined text rejects the whole reply.
            if (resp.isNotBlank() && !resp.contains("ERR")) {
                val kv = parseKeyValues(resp)
                // Each field tries alternative key names in order and falls back to the current
                // form value, so a missing key leaves that field unchanged. For example, a reply
                // with WIRE=3 and no WIRE_MODE key sets wireMode to "3".
                val type = kv["RTD_TYPE"] ?: kv["RTD"] ?: kv["TYPE"] ?: _uiState.value.sensorType
                val wire = kv["WIRE_MODE"] ?: kv["WIRE"] ?: _uiState.value.wireMode
                val min = kv["RANGE_MIN"] ?: kv["MIN"] ?: _uiState.value.rangeMin
                val max = kv["RANGE_MAX"] ?: kv["MAX"] ?: _uiState.value.rangeMax
                val over = kv["OVER_PCT"] ?: kv["OVER"] ?: kv["ORNG"] ?: _uiState.value.overRange
                // The diagnostic fields have no form value to fall back on, so a missing key shows
                // "?".
                val faults = kv["FAULTS"] ?: kv["FLT"] ?: "?"
                val adcCal = kv["ADC_CAL"] ?: kv["ACAL"] ?: kv["ADCCAL"] ?: "?"
                val dacCal = kv["DAC_CAL"] ?: kv["DCAL"] ?: kv["DACCAL"] ?: "?"
                val trim = kv["TRIM"] ?: "?"
                val calMode = kv["CALMODE"] ?: "?"

                val newStatus = DeviceStatus(
                    sensorType = type,
                    wireMode = wire,
                    rangeMin = min,
                    rangeMax = max,
                    overRange = over,
                    faults = faults,
                    adcCalPts = adcCal,
                    dacCalPts = dacCal,
                    trimCalPts = trim,
                    calmode = calMode
                )

                // The form fields are overwritten with the device values, which discards any edits
                // not yet applied.
                _uiState.update {
                    it.copy(
                        sensorType = type,
                        wireMode = wire,
                        rangeMin = min,
                        rangeMax = max,
                        overRange = over,
                        deviceStatus = newStatus,
                        isTransacting = false,
                        feedbackMessage = "Status updated."
                    )
                }
            } else {
                // On failure, deviceStatus and all form fields keep their previous values.
                _uiState.update { it.copy(isTransacting = false, feedbackMessage = "Failed to read status.") }
            }
        }
    }
}
