/*
 * Wraps readTable as a () -> Unit callback, calling the view model each time it is invoked.
 */
package com.lanrevik.tcconfig.ui.screens.calibration

internal class ReadTableAction(private val viewModel: TrimCalViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.readTable()
    }
}
