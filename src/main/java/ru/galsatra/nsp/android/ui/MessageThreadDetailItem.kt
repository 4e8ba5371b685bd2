package ru.galsatra.nsp.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import ru.galsatra.nsp.android.SMSRecord

class MessageThreadDetailItem(
    private val items: List<SMSRecord>,
    private val nameForNumber: (String) -> String?,
    private val onDeleteMessage: (SMSRecord) -> Unit,
    private val pendingCallNumber: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    /**
     * The scope, composer and changed arguments go unused; only index selects the record.
     */
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
            // Throws IndexOutOfBoundsException if index is outside items.
            val message = items[index]

                MessageBubble(
                    message = message,
                    nameForNumber = nameForNumber,
                    onCallPhone = { number -> pendingCallNumber.value = number },
                    onDeleteMessage = { onDeleteMessage(message) }
                )
    }
}
