/*
 * Turns a list index into a key by applying key to that record.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.SMSRecord

class MessageThreadDetailKey(
    private val key: (SMSRecord) -> Any,
    private val items: List<SMSRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
