/*
 * Draws one message of a thread as a MessageBubble, picked by list index. The call handler is
 * built from the shared pendingCallNumber state, and the delete handler pairs onDeleteMessage with
 * this exact record.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.galsatra.nsp.android.SMSRecord

class MessageThreadDetailItem(
    private val items: List<SMSRecord>,
    private val nameForNumber: (String) -> String?,
    private val onDeleteMessage: (String) -> Unit,
    private val pendingCallNumber: MutableState<String?>
) {
    /**
     * The scope goes unused; only index selects the record.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must match items.size.
        val message = items[index]

        MessageBubble(
            message = message,
            nameForNumber = nameForNumber,
            onCallPhone = CallNumberSetter(pendingCallNumber),
            onDeleteMessage = DeleteMessageAction(onDeleteMessage, message)
        )
    }
}
