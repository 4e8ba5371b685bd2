package ru.galsatra.nsp.android.core.storage

import androidx.datastore.preferences.core.Preferences

data class SettingsPreferences(
    val silenceUnknownCallers: Boolean,
    val smsHideMessageBody: Boolean,
    val showsFavoritesTab: Boolean,
    val showsRecentsTab: Boolean,
    val blockedNumbers: List<BlockedNumber>,
)

enum class SettingsPreferenceKey(internal val preferenceKey: Preferences.Key<Boolean>) {
    SmsHideMessageBody(KEY_HIDE_SMS_BODY),
    SilenceUnknownCallers(KEY_SILENCE_UNKNOWN),
    ShowsFavoritesTab(KEY_SHOW_FAVORITES),
    ShowsRecentsTab(KEY_SHOW_RECENTS),
}
