package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppTab

/**
 * Lazy-list item content rendering the tab's empty state.
 */
internal class ListLikeEmptyStateItem(
    private val tab: AppTab,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        EmptyStateCard(tab)
    }
}
