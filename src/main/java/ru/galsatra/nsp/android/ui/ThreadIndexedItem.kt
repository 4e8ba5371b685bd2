/*
 * Draws one conversation row of the thread list, chosen by index, where a swipe deletes the whole
 * conversation by its primary number. Tapping stores the thread in the shared activeThread state;
 * every row except the last gets a divider.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.galsatra.nsp.android.AppViewModel

class ThreadIndexedItem(
    private val items: List<MessageThread>,
    private val viewModel: AppViewModel,
    private val activeThread: MutableState<MessageThread?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val thread = items[index]
        SwipeToDeleteThread(
            onDeleteThread = { viewModel.deleteSMSConversation(thread.primaryNumber) },
            content = {
                MessageThreadRow(
                    thread = thread,
                    showDivider = index < items.lastIndex,
                    onOpen = {
                        activeThread.value = thread
                    }
                )
            }
        )
    }
}
