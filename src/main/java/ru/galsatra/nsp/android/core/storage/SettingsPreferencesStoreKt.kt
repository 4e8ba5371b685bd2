@file:JvmName("SettingsPreferencesStoreKt")

package ru.galsatra.nsp.android.core.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate keeps one DataStore per process for the "nsp_settings" file; a second instance on
 * the same file would fail at runtime.
 */
internal val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "nsp_settings")

internal val KEY_SILENCE_UNKNOWN = booleanPreferencesKey("silence_unknown_callers")
internal val KEY_HIDE_SMS_BODY = booleanPreferencesKey("sms_hide_message_body")
internal val KEY_SHOW_FAVORITES = booleanPreferencesKey("shows_favorites_tab")
internal val KEY_SHOW_RECENTS = booleanPreferencesKey("shows_recents_tab")
internal val KEY_BLOCKED_NUMBERS_JSON = stringPreferencesKey("blocked_numbers_json")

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
    // Any parse error, such as a truncated array, yields an empty list, and the next add then
    // overwrites the stored value.
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                // Non-object elements are skipped rather than failing the whole list.
                val item = array.optJSONObject(index) ?: continue
                val id = item.optString("id")
                val number = item.optString("number")
                val normalizedKey = item.optString("normalizedKey")
                // optString returns an empty string for an absent field, so entries missing any
                // text field are dropped.
                if (id.isBlank() || number.isBlank() || normalizedKey.isBlank()) continue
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
