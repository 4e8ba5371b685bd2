package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppTab

/**
 * Item content for a lazy list: the tab's header with its title, subtitle and settings button.
 */
internal class ListLikeHeaderItem(
    private val tab: AppTab,
    private val onSettingsTap: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        IosLikeHeader(
            title = tab.title,
            subtitle = tab.subtitle,
            onSettingsTap = onSettingsTap,
        )
    }
}
