/*
 * Groups call records that share a lookup key and disposition key, and derives the row identity,
 * count and dialable number from them.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.CallRecord

internal data class RecentCallGroup(
    val lookupKey: String,
    val dispositionKey: String,
    val calls: List<CallRecord>
) {
    val id: String = "$lookupKey|$dispositionKey|${calls.firstOrNull()?.id.orEmpty()}|${calls.size}"
    /**
     * The calls list must not be empty; first() throws on construction otherwise.
     */
    val latestCall: CallRecord = calls.first()
    val count: Int = calls.size
    val dialableNumber: String? = latestCall.dialableNumber ?: calls.firstNotNullOfOrNull { it.dialableNumber }
}
