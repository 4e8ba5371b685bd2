/*
 * Adapts a one-argument String callback onto setPendingCallNumber, passing the held
 * pending-call-number state with each number.
 */
package ru.galsatra.nsp.android.ui

import androidx.compose.runtime.MutableState

internal class CallNumberSetter(
    private val pendingCallNumber: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(number: String) {
        setPendingCallNumber(pendingCallNumber, number)
    }
}
