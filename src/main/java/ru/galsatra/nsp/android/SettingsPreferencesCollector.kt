/*
 * Copies five fields from each emitted settings-preferences value into view-model state, then
 * applies withVisibleSelectedTab to the result.
 */
package ru.galsatra.nsp.android

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.galsatra.nsp.android.core.storage.SettingsPreferences

internal class SettingsPreferencesCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<SettingsPreferences> {
    override suspend fun emit(value: SettingsPreferences) {
        // The update applies the copy to the latest state value, so other fields changed
        // concurrently are kept.
        viewModel.mutableState.update {
            it.copy(
                smsNotificationsHideMessageBody = value.smsHideMessageBody,
                silenceUnknownCallers = value.silenceUnknownCallers,
                showsFavoritesTab = value.showsFavoritesTab,
                showsRecentsTab = value.showsRecentsTab,
                blockedNumbers = value.blockedNumbers,
            ).withVisibleSelectedTab()
        }
    }
}
