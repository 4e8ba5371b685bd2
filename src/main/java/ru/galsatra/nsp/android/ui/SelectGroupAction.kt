/*
 * A no-argument callback that stores the row's group in selectedGroup, which opens its detail.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

internal class SelectGroupAction(
    private val row: RecentCallRowPresentation,
    private val selectedGroup: MutableState<RecentCallGroup?>
) : () -> Unit {
    override fun invoke() {
        selectedGroup.value = row.group
    }
}
