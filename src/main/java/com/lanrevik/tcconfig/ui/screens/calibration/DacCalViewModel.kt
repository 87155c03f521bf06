/*
 * Drives a step-by-step DAC calibration over a USB link, keeping a list of calibration points in a
 * private MutableStateFlow, each with a raw count, a measured milliamp value and an apply state.
 * Screen actions edit that state and, through the shared UsbRepository, either send commands
 * without waiting or run request-reply exchanges inside the command helper. Two coroutines started
 * in init run for the ViewModel's lifetime: one forwards debounced raw counts to the device, and
 * the other watches incoming lines for OK replies. The exposed uiState merges the private state
 * with the repository's connection state.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrevik.tcconfig.data.ConnectionState
import com.lanrevik.tcconfig.data.UsbRepository
import com.lanrevik.tcconfig.domain.CommandBuilder
import com.lanrevik.tcconfig.domain.DacCalibrationPoint
import com.lanrevik.tcconfig.domain.DacPointState
import com.lanrevik.tcconfig.domain.parseKeyValues
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DacCalViewModel : ViewModel() {
    private val repo = UsbRepository.getInstance()
    private val state = MutableStateFlow(DacCalUiState())
    /**
     * isConnected is overwritten on every emission from the connection flow, so any value the
     * private state holds for it is ignored. WhileSubscribed(5000) keeps the combination running
     * for five seconds after the last collector leaves.
     */
    val uiState: StateFlow<DacCalUiState> = combine(state, repo.connectionState) { s, conn ->
        s.copy(isConnected = conn == ConnectionState.CONNECTED)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DacCalUiState())
    /**
     * Holds the latest count waiting to be sent, with null meaning nothing has been set yet. A
     * StateFlow skips equal values, so setting the same count twice sends it only once.
     */
    private val pending = MutableStateFlow<Long?>(null)
    init {
        // Raw count changes are debounced before being sent to the device.
        viewModelScope.launch {
            // A count is sent only after it stays unchanged for 40 ms, so a burst of jog presses
            // produces one command carrying the final value.
            pending.filterNotNull().debounce(40).collect { repo.sendNowait(CommandBuilder.setDacRaw(it.toString())) }
        }
        // An "OK" reply carrying a point index marks that point as applied.
        viewModelScope.launch {
            repo.incomingLines.collect { line ->
                val idx = Regex("(?:IDX|DAC_IDX)[=:](\\d+)", RegexOption.IGNORE_CASE)
                    .find(line)?.groupValues?.get(1)?.toIntOrNull()
                if (line.startsWith("OK") && idx != null) updatePoint(idx) { it.copy(state = DacPointState.OK) }
            }
        }
    }
    /**
     * Replaces each point whose index matches; an unknown index changes nothing.
     */
    private fun updatePoint(index: Int, transform: (DacCalibrationPoint) -> DacCalibrationPoint) {
        state.update { s -> s.copy(points = s.points.map { if (it.index == index) transform(it) else it }) }
    }
    fun clearFeedback() = state.update { it.copy(feedbackMessage = null) }
    fun setJogStep(value: Long) = state.update { it.copy(jogStep = value) }
    fun setRawCount(index: Int, value: Long, sendToDevice: Boolean = true) {
        // Limits counts to 0..16,777,215, so -5 becomes 0 and 20,000,000 becomes 16,777,215.
        val clamped = value.coerceIn(0, DAC_MAX_COUNT)
        updatePoint(index) { it.copy(rawCount = clamped) }
        if (sendToDevice) pending.value = clamped
    }

    fun nudge(direction: Int) {
        // The point is found by currentPointIndex, and first throws if no point has that index.
        val point = state.value.points.first { it.index == state.value.currentPointIndex }
        // With rawCount 500, direction -1 and jogStep 1000, the sum is -500, which setRawCount
        // clamps to 0.
        setRawCount(point.index, point.rawCount + direction * state.value.jogStep)
    }

    fun nudge(direction: Int, step: Long) {
        val point = state.value.points.first { it.index == state.value.currentPointIndex }
        setRawCount(point.index, point.rawCount + direction * step)
    }
    fun exportCsv(): String = buildString { appendLine("index,targetMa,rawCount,measuredMa,state"); state.value.points.forEach { appendLine("${it.index},${it.targetMa},${it.rawCount},${it.measuredMa},${it.state}") } }
    /**
     * Skips the header line and any row with fewer than four fields, an unparsable index or count,
     * or an index outside 1..9. For example, "3,12.0,40000,11.98,OK" sets point 3 to count 40000
     * and measured value "11.98", and the state column is ignored. The feedback message is set
     * even when no row was used.
     */
    fun importCsv(csv: String) { csv.lineSequence().drop(1).forEach { line -> val p = line.split(','); if (p.size >= 4) { val index = p[0].trim().toIntOrNull() ?: return@forEach; val count = p[2].trim().toLongOrNull() ?: return@forEach; if (index !in 1..9) return@forEach; updatePoint(index) { it.copy(rawCount = count.coerceIn(0, DAC_MAX_COUNT), measuredMa = p[3].trim()) } } }; state.update { it.copy(feedbackMessage = "اطلاعات کالیبراسیون وارد شد.") } }
    fun goToPoint(index: Int) { if (index in 1..9) state.update { it.copy(currentPointIndex = index) } }
    fun nextPoint() = goToPoint(state.value.currentPointIndex + 1)
    fun prevPoint() = goToPoint(state.value.currentPointIndex - 1)
    fun updateMeasuredMa(index: Int, value: String) = updatePoint(index) { it.copy(measuredMa = value) }
    /** Returns the current point to its defaults: count 0, no measured value, IDLE. */
    fun resetPoint() = updatePoint(state.value.currentPointIndex) { DacCalibrationPoint(index = it.index, targetMa = it.targetMa) }

    fun enterCalMode() = command {
        val lines = repo.sendAndWait(CommandBuilder.calModeOn())
        val ok = lines.firstOrNull()?.contains("OK") == true
        state.update { it.copy(isCalModeActive = ok, feedbackMessage = if (ok) "Calibration mode active." else "Unable to enter calibration mode.") }
    }

    fun exitCalMode() = command { repo.sendAndWait(CommandBuilder.calModeOff()); state.update { it.copy(isCalModeActive = false) } }

    /**
     * The point is read before the coroutine starts, so edits made while the command runs are not
     * sent.
     */
    fun captureAndApply(index: Int) {
        val point = state.value.points.first { it.index == index }
        command {
            repo.sendAndWait(CommandBuilder.setDacRaw(point.rawCount.toString()))
            // A measured entry of "11.98" is sent as 11.98, while an empty or non-numeric entry
            // falls back to the point's target current.
            val measured = point.measuredMa.toDoubleOrNull()?.toString() ?: point.targetMa.toString()
            val lines = repo.sendAndWait(CommandBuilder.setDacPoint(index, measured, point.rawCount.toString()))
            val ok = lines.firstOrNull()?.contains("OK") == true
            updatePoint(index) { it.copy(state = if (ok) DacPointState.OK else DacPointState.STAGED) }
        }
    }

    fun readTable() = command {
        // Waits up to three seconds for as many as nine reply lines. Each line carrying an IDX or
        // DAC_IDX value and a CNT value marks that point OK with the reported count, which is not
        // clamped here.
        val lines = repo.sendAndWait(CommandBuilder.dacTable, expectedLines = 9, timeoutMs = 3_000)
        lines.forEach { line ->
            val values = parseKeyValues(line)
            val index = (values["IDX"] ?: values["DAC_IDX"])?.toIntOrNull()
            val count = values["CNT"]?.toLongOrNull()
            if (index != null && count != null) updatePoint(index) { it.copy(rawCount = count, state = DacPointState.OK) }
        }
    }

    fun saveToFlash() {
        // Counts the points already marked OK; with fewer than two, only a feedback message is set
        // and no command is sent.
        val ok = state.value.points.count { it.state == DacPointState.OK }
        if (ok < 2) { state.update { it.copy(feedbackMessage = "Apply at least 2 points before saving.") }; return }
        command { repo.sendAndWait(CommandBuilder.saveDacTable()) }
    }

    /**
     * After the device replies, points keep their counts and measured values, and only their
     * states return to IDLE.
     */
    fun clearTable() = command { repo.sendAndWait(CommandBuilder.abortDacTable()); state.update { it.copy(points = it.points.map { p -> p.copy(state = DacPointState.IDLE) }) } }

    fun abortMode() = clearTable()

    /**
     * Each command runs in its own coroutine. isTransacting is set before the block and cleared after it
     * returns.
     */
    private fun command(block: suspend () -> Unit) = viewModelScope.launch { state.update { it.copy(isTransacting = true) }; block(); state.update { it.copy(isTransacting = false) } }

    companion object {
        /**
         * The largest 24-bit count, 16,777,215.
         */
        const val DAC_MAX_COUNT = 0xFFFFFFL
        /**
         * A list of step sizes; setJogStep does not check its value against this list.
         */
        val JOG_STEPS = listOf(1L, 10L, 100L, 1_000L, 10_000L, 100_000L)
    }
}
