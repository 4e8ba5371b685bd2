package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.galsatra.nsp.android.AppTab

/**
 * Item content for a lazy list, implemented by delegating the composable function type to a lambda
 * that captures the constructor values.
 */
internal class ListLikeHeaderItem(
    private val tab: AppTab,
    private val onSettingsTap: () -> Unit,
) : @Composable LazyItemScope.() -> Unit by {
    IosLikeHeader(
        title = tab.title,
        subtitle = tab.subtitle,
        onSettingsTap = onSettingsTap,
    )
}
