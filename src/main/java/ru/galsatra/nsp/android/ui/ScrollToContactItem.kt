/*
 * Jumps the list straight to the item at index, with no scroll animation.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToContactItem(listState: LazyListState, index: Int) {
    listState.scrollToItem(index)
}
