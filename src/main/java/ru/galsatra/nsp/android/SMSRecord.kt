/*
 * Holds one SMS message as plain strings and derives display labels, a sort key and a conversation
 * grouping key from them. Records are built either from a JSON object or from an
 * SMSMessageSnapshot. toJson writes the same snake_case keys that fromJson reads, so a record
 * survives a round trip unchanged. Timestamp text comes from the helpers in TimelineFormatters.
 */
package ru.galsatra.nsp.android

import java.util.Locale

import org.json.JSONObject

import ru.galsatra.nsp.android.core.network.SMSMessageSnapshot

data class SMSRecord(
    val id: String,
    val direction: String,
    val remoteNumber: String,
    val dongleName: String,
    val body: String,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
) {
    val displayNumber: String
        get() = remoteNumber.ifBlank { "Неизвестный отправитель" }

    val messagePreview: String
        get() = body.ifBlank { "Пустое сообщение" }

    /**
     * Known statuses map to fixed Russian labels. Any other value has its underscores turned into
     * spaces and its first letter capitalized, so "not_delivered" becomes "Not delivered".
     */
    val statusLabel: String
        get() = when (status) {
            "queued" -> "В очереди"
            "sent" -> "Отправлено"
            "received" -> "Получено"
            "failed" -> "Ошибка"
            else -> status.replace('_', ' ').replaceFirstChar { character ->
                character.uppercase(Locale.ROOT)
            }
        }

    val listTimestamp: String
        get() = compactCallTimestamp(createdAt)

    val createdAtDisplay: String
        get() = historyCallTimestamp(createdAt)

    /**
     * A blank or unparseable createdAt sorts as 0, which places it before every dated record in
     * ascending order.
     */
    val sortMillis: Long
        get() = createdAt.parseIsoInstantMillis() ?: 0L

    /**
     * When the number yields no key, the key is built from the id, so each such record stays in a
     * thread of its own.
     */
    val threadKey: String
        get() = remoteNumber.messageThreadKey().ifBlank { "sms:$id" }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("direction", direction)
        .put("remote_number", remoteNumber)
        .put("dongle_name", dongleName)
        .put("body", body)
        .put("status", status)
        .put("created_at", createdAt)
        .put("updated_at", updatedAt)

    companion object {
        // optString returns an empty string for a missing key, so absent fields become "" instead
        // of causing an error.
        fun fromJson(json: JSONObject): SMSRecord = SMSRecord(
            id = json.optString("id"),
            direction = json.optString("direction"),
            remoteNumber = json.optString("remote_number"),
            dongleName = json.optString("dongle_name"),
            body = json.optString("body"),
            status = json.optString("status"),
            createdAt = json.optString("created_at"),
            updatedAt = json.optString("updated_at"),
        )

        fun fromSnapshot(snapshot: SMSMessageSnapshot): SMSRecord = SMSRecord(
            id = snapshot.id,
            direction = snapshot.direction,
            remoteNumber = snapshot.remoteNumber,
            dongleName = snapshot.dongleName,
            body = snapshot.body,
            status = snapshot.status,
            createdAt = snapshot.createdAt,
            updatedAt = snapshot.updatedAt,
        )
    }
}

// Groups numbers by their last ten digits; non-numeric values fall back to the trimmed lowercase text.
internal fun String.messageThreadKey(): String {
    val digits = filter(Char::isDigit)
    return when {
        digits.length >= 10 -> digits.takeLast(10)
        // A number with fewer than ten digits keeps all of its digits, so "+7 123" gives "7123".
        digits.isNotBlank() -> digits
        else -> trim().lowercase(Locale.ROOT)
    }
}
