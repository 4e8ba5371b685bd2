package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AppViewModel

/**
 * One recent-call row. It carries index and visibleRows only to decide whether a divider is drawn.
 */
internal class RecentCallRowItem(
    private val row: RecentCallRowPresentation,
    private val index: Int,
    private val visibleRows: List<RecentCallRowPresentation>,
    private val viewModel: AppViewModel,
    private val selectedGroup: MutableState<RecentCallGroup?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        RecentCallRow(
            row = row,
            contact = row.contact,
            showDivider = index < visibleRows.lastIndex,
            onDial = remember(row, viewModel) { DialAction(row, viewModel) },
            onSelect = remember(row) { SelectGroupAction(row, selectedGroup) }
        )
    }
}
