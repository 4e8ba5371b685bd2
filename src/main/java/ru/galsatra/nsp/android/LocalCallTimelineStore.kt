/*
 * Keeps a device-local history of call and SMS records as JSON arrays in private shared
 * preferences, one string per kind. Each change reads the whole stored list, edits it in memory,
 * writes it back and returns the new list, so callers get the saved state without loading again.
 * Lists are kept newest first, with one entry per id, and are capped at 500 calls and 1,000
 * messages. Stored text that fails to parse reads as an empty list, so the next write replaces it.
 */
package ru.galsatra.nsp.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

class LocalCallTimelineStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadRecentCalls(): List<CallRecord> {
        val raw = preferences.getString(KEY_RECENT_CALLS, null) ?: return emptyList()
        // One malformed record makes the whole result empty rather than partial. A createdAt that
        // does not parse sorts as 0, which puts that call last.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                CallRecord.fromJson(array.getJSONObject(index))
            }.sortedByDescending { call -> call.createdAt.parseIsoInstantMillis() ?: 0L }
        }.getOrDefault(emptyList())
    }

    fun loadRecentMessages(): List<SMSRecord> {
        val raw = preferences.getString(KEY_RECENT_MESSAGES, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                SMSRecord.fromJson(array.getJSONObject(index))
            }.sortedByDescending { message -> message.sortMillis }
        }.getOrDefault(emptyList())
    }

    fun upsertCall(call: CallRecord): List<CallRecord> {
        // The stored entry with the same id is dropped first, so the incoming record replaces it
        // even when its timestamp is older. If it then sorts past the cap, it can be trimmed away.
        val calls = deduplicated(loadRecentCalls().filterNot { it.id == call.id } + call)
        save(calls)
        return calls
    }

    fun upsertMessage(message: SMSRecord): List<SMSRecord> {
        val messages = deduplicatedMessages(loadRecentMessages().filterNot { it.id == message.id } + message)
        saveMessages(messages)
        return messages
    }

    fun deleteCalls(ids: Collection<String>): List<CallRecord> {
        val remove = ids.toSet()
        val calls = loadRecentCalls().filterNot { it.id in remove }
        save(calls)
        return calls
    }

    fun deleteMessage(id: String): List<SMSRecord> {
        val messages = loadRecentMessages().filterNot { it.id == id }
        saveMessages(messages)
        return messages
    }

    fun deleteConversation(remoteNumber: String): List<SMSRecord> {
        val key = remoteNumber.messageThreadKey()
        // Without this guard, every message whose number also gives a blank key would be removed.
        if (key.isBlank()) return loadRecentMessages()
        val messages = loadRecentMessages().filterNot { message ->
            message.remoteNumber.messageThreadKey() == key
        }
        saveMessages(messages)
        return messages
    }

    private fun save(calls: List<CallRecord>) {
        val array = JSONArray()
        deduplicated(calls).take(MAX_RECENT_CALLS).forEach { call ->
            array.put(call.toJson())
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString(KEY_RECENT_CALLS, array.toString()).apply()
    }

    private fun saveMessages(messages: List<SMSRecord>) {
        val array = JSONArray()
        deduplicatedMessages(messages).take(MAX_RECENT_MESSAGES).forEach { message ->
            array.put(message.toJson())
        }
        preferences.edit().putString(KEY_RECENT_MESSAGES, array.toString()).apply()
    }

    // Newest first, keeping only the newest entry per id.
    private fun deduplicated(calls: List<CallRecord>): List<CallRecord> {
        // distinctBy keeps the first match, so sorting first keeps the newest copy. For example,
        // id "a" at times 10 and 20 keeps the copy at 20.
        return calls
            .sortedByDescending { it.createdAt.parseIsoInstantMillis() ?: 0L }
            .distinctBy { it.id }
            .take(MAX_RECENT_CALLS)
    }

    /**
     * Same rule as deduplicated, ordered by sortMillis instead of a parsed timestamp.
     */
    private fun deduplicatedMessages(messages: List<SMSRecord>): List<SMSRecord> {
        return messages
            .sortedByDescending { message -> message.sortMillis }
            .distinctBy { message -> message.id }
            .take(MAX_RECENT_MESSAGES)
    }

    private companion object {
        const val PREFERENCES_NAME = "nsp_local_timeline"
        const val KEY_RECENT_CALLS = "recent_calls"
        const val KEY_RECENT_MESSAGES = "recent_messages"
        const val MAX_RECENT_CALLS = 500
        const val MAX_RECENT_MESSAGES = 1_000
    }
}
