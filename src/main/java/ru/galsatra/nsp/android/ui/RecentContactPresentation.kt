/*
 * Contact name and optional photo URI shown for a recent-call row.
 */
package ru.galsatra.nsp.android.ui

internal data class RecentContactPresentation(
    val displayName: String,
    val photoUri: String?
)
