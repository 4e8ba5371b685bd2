package ru.galsatra.nsp.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the favorites in their shown order as one JSON array in the app's preferences.
 */
class FavoritesStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // Malformed stored JSON yields an empty list, and the next save overwrites it.
    fun load(): List<FavoriteContact> {
        val raw = preferences.getString(KEY_FAVORITES, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                FavoriteContact(
                    contactId = item.optString("contact_id"),
                    displayName = item.optString("display_name"),
                    phoneNumber = item.optString("phone_number"),
                    normalizedNumber = item.optString("normalized_number"),
                    label = item.optString("label"),
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(favorites: List<FavoriteContact>) {
        val array = JSONArray()
        favorites.forEach { favorite ->
            array.put(
                JSONObject()
                    .put("contact_id", favorite.contactId)
                    .put("display_name", favorite.displayName)
                    .put("phone_number", favorite.phoneNumber)
                    .put("normalized_number", favorite.normalizedNumber)
                    .put("label", favorite.label),
            )
        }
        preferences.edit().putString(KEY_FAVORITES, array.toString()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "nsp_favorites"
        const val KEY_FAVORITES = "favorites"
    }
}
