/*
 * Reloads the local timeline on each Unit value emitted to this collector.
 */
package ru.galsatra.nsp.android

import kotlinx.coroutines.flow.FlowCollector

internal class LocalTimelineCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) = viewModel.loadLocalTimeline()
}
