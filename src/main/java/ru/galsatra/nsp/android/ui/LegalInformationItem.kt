/*
 * Renders a settings button with a fixed title that invokes the supplied legal-information
 * callback.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable

@Composable
fun LegalInformationItem(
    onOpenLegalInformation: () -> Unit,
) = SettingsActionButton(
    title = "Правовая информация",
    onClick = onOpenLegalInformation,
)
