/*
 * Renders one recent-call row and wires its call and open-detail taps to remembered action
 * objects.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AppViewModel

@Composable
internal fun RecentCallRowItem(
    row: RecentCallRowPresentation,
    index: Int,
    visibleRows: List<RecentCallRowPresentation>,
    viewModel: AppViewModel,
    selectedGroup: MutableState<RecentCallGroup?>
) {
    RecentCallRow(
        presentation = row,
        contactPresentation = row.contact,
        showsDivider = index < visibleRows.lastIndex,
        onCall = remember(row, viewModel) { DialAction(row, viewModel) },
        onOpenDetail = remember(row) { SelectGroupAction(row, selectedGroup) }
    )
}
