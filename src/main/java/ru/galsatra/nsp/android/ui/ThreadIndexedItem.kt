package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.galsatra.nsp.android.AppViewModel

class ThreadIndexedItem(
    private val items: List<MessageThread>,
    private val viewModel: AppViewModel,
    private val threads: List<MessageThread>,
    private val activeThread: MutableState<MessageThread?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            val thread = items[index]
                // Deletes the whole conversation by primaryNumber, not one message.
                SwipeToDeleteThread(
                    onDeleteThread = { viewModel.deleteSMSConversation(thread.primaryNumber) },
                    content = {
                        MessageThreadRow(
                            thread = thread,
                            showDivider = index < threads.lastIndex,
                            onOpen = {
                                activeThread.value = thread
                            }
                        )
                    }
                )
    }
}
