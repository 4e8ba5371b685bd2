/*
 * Selects one of two title colors for a recent-call row.
 */
package ru.galsatra.nsp.android.ui

internal enum class RecentCallTitleColorKind {
    Normal,
    Missed
}
