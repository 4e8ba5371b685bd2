/*
 * Disconnect entry that needs no screen state and passes only the view model to its panel.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppViewModel

@Composable
fun DisconnectDeviceItem(
    viewModel: AppViewModel,
) = AndroidDisconnectDeviceSettingsPanel(viewModel = viewModel)
