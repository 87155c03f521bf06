/*
 * Runs a five-point trim calibration wizard. For each point the user types a reference
 * temperature, and capture sends it to the device through the USB repository; on an OK reply the
 * live telemetry temperature is stored as that point's measured value. All wizard state lives in
 * one private MutableStateFlow, and uiState republishes it with the connection status merged in.
 * Device commands run in viewModelScope through command(), which sets isTransacting around each
 * one.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrevik.tcconfig.data.ConnectionState
import com.lanrevik.tcconfig.data.UsbRepository
import com.lanrevik.tcconfig.domain.CommandBuilder
import com.lanrevik.tcconfig.domain.TrimCalibrationPoint
import com.lanrevik.tcconfig.domain.TrimPointState
import com.lanrevik.tcconfig.domain.parseKeyValues
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View-model for the 5-point TRIM calibration wizard.
 */
class TrimCalViewModel : ViewModel() {

    private val repo = UsbRepository.getInstance()
    private val state = MutableStateFlow(TrimCalUiState())

    /**
     * isConnected is overlaid from the repository, never kept in state; upstream stays active 5 s
     * after the last subscriber leaves.
     */
    val uiState: StateFlow<TrimCalUiState> =
        combine(state, repo.connectionState) { s, conn ->
            s.copy(isConnected = conn == ConnectionState.CONNECTED)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), TrimCalUiState())

    init {
        // Live temperature from incoming telemetry lines.
        viewModelScope.launch {
            repo.incomingLines.collect { line ->
                val kv = parseKeyValues(line)
                // Lines without a TEMP key, or with a value that is not numeric, are skipped, so
                // the last good temperature stays shown.
                val temp = kv["TEMP"]?.toDoubleOrNull() ?: return@collect
                state.update { it.copy(liveTemp = temp) }
            }
        }
    }

    fun updateLiveTemp(value: Double) = state.update { it.copy(liveTemp = value) }

    fun updateTrueRef(index: Int, value: String) {
        updatePoint(index) { it.copy(trueRefTemp = value) }
    }

    fun goToPoint(index: Int) {
        // Targets out of range are ignored, so nextPoint at 5 or prevPoint at 1 leaves the index
        // unchanged.
        if (index in 1..5) {
            state.update { it.copy(currentPointIndex = index) }
        }
    }

    /**
     * Reads the current index when called; for example, index 3 leads to goToPoint(4).
     */
    fun nextPoint() = goToPoint(state.value.currentPointIndex + 1)
    fun prevPoint() = goToPoint(state.value.currentPointIndex - 1)

    fun capturePoint(index: Int) {
        // The point is taken before the command launches, so the reference sent is the one typed
        // at call time. first throws if no point has this index.
        val point = state.value.points.first { it.index == index }
        command {
            val trueRef = point.trueRefTemp
            // Only the first reply line decides whether the point was accepted.
            val lines = repo.sendAndWait(CommandBuilder.setTrimPoint(index, trueRef))
            if (lines.firstOrNull()?.contains("OK") == true) {
                // The measured value is the live temperature when the reply arrives, not when
                // capture was requested. Any other reply leaves the point unchanged.
                updatePoint(index) {
                    it.copy(
                        measuredTemp = state.value.liveTemp,
                        state = TrimPointState.OK,
                    )
                }
            }
        }
    }

    fun readTable() = command {
        repo.sendAndWait(CommandBuilder.trimTable, 5, 2_000L)
    }

    fun saveToFlash() {
        // If every point is still uncaptured, only a feedback message is set and nothing is sent.
        if (state.value.points.none { it.state == TrimPointState.OK }) {
            state.update { it.copy(feedbackMessage = "Capture at least 1 point before saving.") }
            return
        }
        command { repo.sendAndWait(CommandBuilder.saveTrimTable()) }
    }

    fun clearAll() = command {
        repo.sendAndWait(CommandBuilder.clearTrimTable())
        // Points are reset once sendAndWait returns, whatever the device replied; each keeps only
        // its index.
        state.update { s ->
            s.copy(points = s.points.map { TrimCalibrationPoint(index = it.index) })
        }
    }

    fun clearFeedback() = state.update { it.copy(feedbackMessage = null) }

    fun exportCsv(): String {
        val sb = StringBuilder()
        sb.appendLine("index,trueRefTemp,measuredTemp,state")
        for (p in state.value.points) {
            // A missing measured temperature becomes an empty field; fields are joined without
            // quoting.
            sb.appendLine(listOf(p.index, p.trueRefTemp, p.measuredTemp ?: "", p.state).joinToString(","))
        }
        return sb.toString()
    }

    private fun updatePoint(index: Int, transform: (TrimCalibrationPoint) -> TrimCalibrationPoint) =
        state.update { s -> s.copy(points = s.points.map { if (it.index == index) transform(it) else it }) }

    /**
     * isTransacting is true while block runs; overlapping commands share one flag.
     */
    private fun command(block: suspend () -> Unit): Job = viewModelScope.launch {
        state.update { it.copy(isTransacting = true) }
        block()
        state.update { it.copy(isTransacting = false) }
    }
}
