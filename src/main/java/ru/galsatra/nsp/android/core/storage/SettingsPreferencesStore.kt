/*
 * Stores the user's call and SMS settings and their list of blocked numbers in one Preferences
 * DataStore, and exposes them as a Flow of SettingsPreferences. Each boolean has its own key, and
 * its default is applied on read. The blocked numbers are kept as a single JSON string. Every add
 * and remove decodes that string, changes the list and re-encodes it inside one DataStore edit, so
 * each change is based on the latest stored list.
 */
package ru.galsatra.nsp.android.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsPreferencesStore(context: Context) {
    /**
     * The application context is used so that the store does not keep an Activity alive.
     */
    private val dataStore = context.applicationContext.settingsDataStore

    /**
     * When a key is absent, the favorites and recents tabs default to shown and the two privacy
     * switches default to off.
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

    /**
     * Suspends until the DataStore emits, then takes that single snapshot.
     */
    suspend fun current(): SettingsPreferences = preferences.first()

    suspend fun setBoolean(key: SettingsPreferenceKey, value: Boolean) {
        dataStore.edit { preferences ->
            preferences[key.preferenceKey] = value
        }
    }

    suspend fun addBlockedNumber(number: String, normalizedKey: String) {
        val displayValue = number.trim()
        val key = normalizedKey.trim()
        // Input that is blank after trimming is ignored without any write.
        if (displayValue.isBlank() || key.isBlank()) return

        dataStore.edit { preferences ->
            val entries = decodeBlockedNumbers(preferences[KEY_BLOCKED_NUMBERS_JSON].orEmpty())
            // Duplicates are detected by normalized key, so adding " 123 " when "123" is already
            // stored leaves the data unchanged.
            if (entries.any { it.normalizedKey == key }) return@edit
            val entry = BlockedNumber(
                id = "${System.currentTimeMillis()}-$key",
                number = displayValue,
                normalizedKey = key,
                addedAt = System.currentTimeMillis(),
            )
            // The new entry is appended, so the list stays in insertion order.
            preferences[KEY_BLOCKED_NUMBERS_JSON] = encodeBlockedNumbers(entries + entry)
        }
    }

    suspend fun removeBlockedNumber(id: String) {
        dataStore.edit { preferences ->
            val entries = decodeBlockedNumbers(preferences[KEY_BLOCKED_NUMBERS_JSON].orEmpty())
            // An unknown id leaves the list unchanged but still rewrites it, which also discards
            // any stored entries that decoding skipped.
            preferences[KEY_BLOCKED_NUMBERS_JSON] = encodeBlockedNumbers(entries.filterNot { it.id == id })
        }
    }
}

/**
 * The name fixes the on-disk file, so changing it would orphan existing settings.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "nsp_settings")

internal val KEY_SILENCE_UNKNOWN = booleanPreferencesKey("silence_unknown_callers")
internal val KEY_HIDE_SMS_BODY = booleanPreferencesKey("sms_hide_message_body")
internal val KEY_SHOW_FAVORITES = booleanPreferencesKey("shows_favorites_tab")
internal val KEY_SHOW_RECENTS = booleanPreferencesKey("shows_recents_tab")
internal val KEY_BLOCKED_NUMBERS_JSON = stringPreferencesKey("blocked_numbers_json")

/**
 * The field names here must match the ones read by decodeBlockedNumbers.
 */
internal fun encodeBlockedNumbers(values: List<BlockedNumber>): String =
    JSONArray().apply {
        values.forEach { number ->
            put(
                JSONObject()
                    .put("id", number.id)
                    .put("number", number.number)
                    .put("normalizedKey", number.normalizedKey)
                    .put("addedAt", number.addedAt),
            )
        }
    }.toString()

// Malformed stored JSON yields an empty list; incomplete entries are skipped.
internal fun decodeBlockedNumbers(raw: String): List<BlockedNumber> {
    if (raw.isBlank()) return emptyList()
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                // Array elements that are not objects are skipped.
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val number = item.optString("number")
                val normalizedKey = item.optString("normalizedKey")
                if (id.isBlank() || number.isBlank() || normalizedKey.isBlank()) continue
                // A missing or non-numeric addedAt becomes 0 through optLong.
                add(
                    BlockedNumber(
                        id = id,
                        number = number,
                        normalizedKey = normalizedKey,
                        addedAt = item.optLong("addedAt"),
                    ),
                )
            }
        }
    }.getOrDefault(emptyList())
}
