/*
 * Wraps saveToFlash as a () -> Unit callback, calling the view model once per invocation.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

internal class SaveToFlashAction(private val viewModel: TrimCalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.saveToFlash()
    }
}
