/*
 * Adapts the view model's modem status refresh into a no-argument callback.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

internal class AndroidModemRefreshAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.refreshModemStatus()
}
