package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.galsatra.nsp.android.AppViewModel

class RecentItemContent(
    private val items: List<RecentCallRowPresentation>,
    private val viewModel: AppViewModel,
    private val selectedGroup: MutableState<RecentCallGroup?>,
    private val visibleRows: List<RecentCallRowPresentation>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; items and visibleRows are expected to be the same
        // list.
        val row = items[index]
        SwipeToDeleteRecentCall(
            onDelete = remember(row, viewModel) { DeleteRecentCallsAction(row, viewModel, selectedGroup) },
            content = RecentCallRowItem(row, index, visibleRows, viewModel, selectedGroup)
        )
    }
}
