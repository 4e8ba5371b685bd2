/*
 * A no-argument callback that deletes every call in a row's group by id, after clearing the
 * selection if it is that group.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

import ru.galsatra.nsp.android.AppViewModel

internal class DeleteRecentCallsAction(
    private val row: RecentCallRowPresentation,
    private val viewModel: AppViewModel,
    private val selectedGroup: MutableState<RecentCallGroup?>
) : () -> Unit {
    override fun invoke() {
        // Groups are matched by id, not by object identity, so selection is cleared before the
        // calls go away.
        if (selectedGroup.value?.id == row.group.id) {
            selectedGroup.value = null
        }
        viewModel.deleteRecentCalls(row.group.calls.map { it.id })
    }
}
