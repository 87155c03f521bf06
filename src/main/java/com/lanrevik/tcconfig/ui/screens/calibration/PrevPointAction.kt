/*
 * Adapts the view model as a () -> Unit callback that forwards each call to prevPoint.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

internal class PrevPointAction(private val viewModel: TrimCalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.prevPoint()
    }
}
