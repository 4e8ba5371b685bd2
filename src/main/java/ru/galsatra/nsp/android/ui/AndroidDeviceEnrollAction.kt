/*
 * Exposes AppViewModel.enrollDevice as a plain () -> Unit callback object.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

internal class AndroidDeviceEnrollAction(
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() = viewModel.enrollDevice()
}
