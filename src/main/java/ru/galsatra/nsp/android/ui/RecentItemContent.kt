/*
 * Looks up the row at index and wraps it in swipe-to-delete, with the row item as its content.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AppViewModel

@Composable
internal fun RecentItemContent(
    items: List<RecentCallRowPresentation>,
    viewModel: AppViewModel,
    selectedGroup: MutableState<RecentCallGroup?>,
    visibleRows: List<RecentCallRowPresentation>,
    index: Int
) {
    // index must be in range for items, and it is passed on as the divider position within
    // visibleRows.
    val row = items[index]
    // Swipe deletion runs DeleteRecentCallsAction, which may also clear the selection.
    SwipeToDeleteRecentCall(
        onDelete = remember(row, viewModel) { DeleteRecentCallsAction(row, viewModel, selectedGroup) },
        content = { RecentCallRowItem(row, index, visibleRows, viewModel, selectedGroup) }
    )
}
