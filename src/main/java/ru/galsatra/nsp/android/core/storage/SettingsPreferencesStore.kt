package ru.galsatra.nsp.android.core.storage

import android.content.Context
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class SettingsPreferencesStore(context: Context) {
    private val dataStore = context.applicationContext.settingsDataStore

    /**
     * Missing keys fall back to defaults: both tabs shown, silencing and body hiding off, empty
     * block list.
     */
    val preferences: Flow<SettingsPreferences> = dataStore.data.map { preferences ->
        SettingsPreferences(
            silenceUnknownCallers = preferences[KEY_SILENCE_UNKNOWN] ?: false,
            smsHideMessageBody = preferences[KEY_HIDE_SMS_BODY] ?: false,
            showsFavoritesTab = preferences[KEY_SHOW_FAVORITES] ?: true,
            showsRecentsTab = preferences[KEY_SHOW_RECENTS] ?: true,
            blockedNumbers = decodeBlockedNumbers(preferences[KEY_BLOCKED_NUMBERS_JSON].orEmpty()),
        )
    }

    suspend fun current(): SettingsPreferences = preferences.first()

    suspend fun setBoolean(key: SettingsPreferenceKey, value: Boolean) {
        dataStore.edit { preferences ->
            preferences[key.preferenceKey] = value
        }
    }

    suspend fun addBlockedNumber(number: String, normalizedKey: String) {
        val displayValue = number.trim()
        val key = normalizedKey.trim()
        if (displayValue.isBlank() || key.isBlank()) return

        // Decoding, the duplicate check and the write share one edit transaction, so concurrent
        // adds cannot both pass the check.
        dataStore.edit { preferences ->
            val entries = decodeBlockedNumbers(preferences[KEY_BLOCKED_NUMBERS_JSON].orEmpty())
            // Blocked numbers are unique by normalized key, so re-adding one with different
            // display formatting leaves the stored list untouched.
            if (entries.any { it.normalizedKey == key }) return@edit
            val entry = BlockedNumber(
                id = "${System.currentTimeMillis()}-$key",
                number = displayValue,
                normalizedKey = key,
                addedAt = System.currentTimeMillis(),
            )
            preferences[KEY_BLOCKED_NUMBERS_JSON] = encodeBlockedNumbers(entries + entry)
        }
    }

    suspend fun removeBlockedNumber(id: String) {
        dataStore.edit { preferences ->
            val entries = decodeBlockedNumbers(preferences[KEY_BLOCKED_NUMBERS_JSON].orEmpty())
            // An unknown id rewrites the same list unchanged.
            preferences[KEY_BLOCKED_NUMBERS_JSON] = encodeBlockedNumbers(entries.filterNot { it.id == id })
        }
    }
}
