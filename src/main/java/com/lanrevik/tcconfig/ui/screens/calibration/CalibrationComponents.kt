/*
 * Provides the pieces shared by the calibration screens: a scaffold with a snackbar and a yes/no
 * dialog, a CSV export launcher, a step formatter and a press-and-hold nudge button. The caller
 * owns the feedback message and the confirm flag; the scaffold reads them and resets them through
 * the callbacks. The nudge button fires once on click and repeatedly from a coroutine while held.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay

/**
 * The calibration screens' frame: a Scaffold whose snackbar shows each feedback message once and
 * then clears it, and the confirmation dialog while [confirm] is raised; confirming runs [onConfirm].
 */
@Composable
internal fun CalibrationScaffold(
    feedbackMessage: String?,
    clearFeedback: () -> Unit,
    confirm: MutableState<Boolean>,
    confirmText: String,
    onConfirm: () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message. showSnackbar suspends until the bar is dismissed or times out, then
    // clearFeedback sets the key back to null, so the same text can be shown again later.
    LaunchedEffect(feedbackMessage) {
        feedbackMessage?.let {
            snackbarHostState.showSnackbar(it)
            clearFeedback()
        }
    }
    if (confirm.value) {
        AlertDialog(
            onDismissRequest = { confirm.value = false },
            text = { Text(confirmText) },
            confirmButton = { TextButton(onClick = { confirm.value = false; onConfirm() }) { Text("تأیید") } },
            dismissButton = { TextButton(onClick = { confirm.value = false }) { Text("انصراف") } },
        )
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }, content = content)
}

/** A create-document launcher that writes [csv] into the file the user picks. */
@Composable
internal fun rememberCsvExportLauncher(csv: () -> String): ManagedActivityResultLauncher<String, Uri?> {
    val context = LocalContext.current
    // The launch argument is the suggested file name. csv() runs only after a file is picked; a
    // null uri or null stream writes nothing.
    return rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { context.contentResolver.openOutputStream(it)?.use { out -> out.write(csv().toByteArray(Charsets.UTF_8)) } }
    }
}

/** The jog step as a grouped number, e.g. 10,000. */
internal fun formatStep(step: Long): String = "%,d".format(step)

/** Nudges once on a tap and keeps nudging while held. */
@Composable
internal fun RepeatableNudgeButton(
    label: String,
    direction: Int,
    step: Long,
    onNudge: (Int, Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Lets the running loop pick up a step changed mid-hold without restarting the effect.
    val currentStep by rememberUpdatedState(step)
    // Releasing flips pressed and cancels the loop. A 1 s hold repeats at 400, 480 … 960 ms (8
    // nudges), plus the onClick nudge on release.
    LaunchedEffect(pressed) {
        if (!pressed) return@LaunchedEffect
        delay(HOLD_DELAY_MS)
        while (true) {
            onNudge(direction, currentStep)
            delay(REPEAT_INTERVAL_MS)
        }
    }
    OutlinedButton(onClick = { onNudge(direction, step) }, modifier = modifier, interactionSource = interactionSource) {
        Text(label)
    }
}

private const val HOLD_DELAY_MS = 400L
private const val REPEAT_INTERVAL_MS = 80L
