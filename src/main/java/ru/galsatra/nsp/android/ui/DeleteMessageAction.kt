/*
 * Wraps onDeleteMessage as a no-argument action that passes the held message's id.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.SMSRecord

internal class DeleteMessageAction(
    private val onDeleteMessage: (String) -> Unit,
    private val message: SMSRecord,
) : () -> Unit {
    override fun invoke() {
        onDeleteMessage(message.id)
    }
}
