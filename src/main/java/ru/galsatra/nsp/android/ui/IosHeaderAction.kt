/*
 * Bundles an icon, its accessibility description and a click handler into one value.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class IosHeaderAction(val icon: ImageVector, val contentDescription: String, val onClick: () -> Unit)
