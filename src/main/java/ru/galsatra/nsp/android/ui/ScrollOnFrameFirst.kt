/*
 * Waits for the next frame with an empty withFrameNanos block, then calls scrollMessagesToBottom
 * with all three arguments unchanged.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

import ru.galsatra.nsp.android.SMSRecord

internal suspend fun scrollOnFrameFirst(
    orderedMessages: List<SMSRecord>,
    messageListState: LazyListState,
    bottomMessageIndex: Int,
) {
    withFrameNanos { }
    scrollMessagesToBottom(orderedMessages, messageListState, bottomMessageIndex)
}
