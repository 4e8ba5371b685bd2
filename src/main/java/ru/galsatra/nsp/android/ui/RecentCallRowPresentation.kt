/*
 * Bundles a call group with the contact, title color kind and formatted texts that one row
 * displays.
 */
package ru.galsatra.nsp.android.ui

internal data class RecentCallRowPresentation(
    val group: RecentCallGroup,
    val contact: RecentContactPresentation,
    val titleColorKind: RecentCallTitleColorKind,
    val summary: String,
    val timestamp: String
)
