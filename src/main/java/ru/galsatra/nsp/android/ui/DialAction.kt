/*
 * A no-argument callback that starts an outgoing call to the group's dialable number.
 */
package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.AppViewModel

internal class DialAction(
    private val row: RecentCallRowPresentation,
    private val viewModel: AppViewModel
) : () -> Unit {
    override fun invoke() {
        // When the number is null, nothing happens.
        row.group.dialableNumber?.let(viewModel::startOutgoingCall)
    }
}
