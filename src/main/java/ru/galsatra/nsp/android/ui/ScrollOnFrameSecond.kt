/*
 * Suspends until the next frame through an empty withFrameNanos, then forwards its arguments to
 * scrollMessagesToBottom, with the same steps as scrollOnFrameFirst.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

import ru.galsatra.nsp.android.SMSRecord

internal suspend fun scrollOnFrameSecond(
    orderedMessages: List<SMSRecord>,
    messageListState: LazyListState,
    bottomMessageIndex: Int,
) {
    withFrameNanos { }
    scrollMessagesToBottom(orderedMessages, messageListState, bottomMessageIndex)
}
