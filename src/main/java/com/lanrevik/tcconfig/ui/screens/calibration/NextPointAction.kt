/*
 * Adapts the view model as a plain () -> Unit callback that calls nextPoint on each invocation.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

internal class NextPointAction(private val viewModel: TrimCalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.nextPoint()
    }
}
