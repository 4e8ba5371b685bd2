package ru.galsatra.nsp.android

import java.util.Locale
import org.json.JSONObject
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot

internal data class CallRecord(
    val id: String,
    val direction: String,
    val callerNumber: String,
    val callerDisplayName: String = "",
    val calledNumber: String,
    val remoteDisplayName: String = "",
    val dongleName: String,
    val state: String,
    val activeLeg: String,
    val endReason: String,
    val createdAt: String,
    val acceptedAt: String,
    val joinedAt: String,
    val endedAt: String,
    val updatedAt: String
) {
    /**
     * A substring test, so any direction containing "out" counts as outgoing, and a blank
     * direction is shown as incoming.
     */
    val isOutgoing get() = direction.lowercase(Locale.ROOT).contains("out")

    /**
     * Prefers the remote party's number for the direction and falls back to the other side's
     * number before the placeholder.
     */
    val displayNumber get() =
        if (isOutgoing) calledNumber.trim().ifBlank { callerNumber.trim().ifBlank { "Неизвестный номер" } }
        else callerNumber.trim().ifBlank { calledNumber.trim().ifBlank { "Неизвестный номер" } }

    val dialableNumber: String? get() = sanitizedDialString(displayNumber).takeIf { it.isNotBlank() }

    /**
     * Calls with no dialable number fall back to a per-call key, so they never merge with other
     * entries.
     */
    val recentLookupKey: String get() = dialableNumber?.let { recentGroupKey(it) } ?: "call:$id"

    val recentGroupDispositionKey: String get() = if (isMissed) "missed" else "connected_or_outgoing"

    /**
     * A call counts as missed only if it was inbound, never accepted or joined, and reached a
     * final ended or rejected state.
     */
    val isMissed: Boolean
        get() = direction.lowercase(Locale.ROOT).contains("in") &&
            acceptedAt.isBlank() &&
            joinedAt.isBlank() &&
            (state == "ended" || state == "rejected")

    val directionLabel: String
        get() = if (isOutgoing) "Исходящий" else "Входящий"

    val compactSummary: String
        get() = if (isMissed) "↙ Пропущенный" else "${if (isOutgoing) "↗" else "↙"} $directionLabel"

    val historyTitle: String
        get() = if (isMissed) "Пропущенный вызов" else "$directionLabel вызов"

    val historySubtitle: String
        get() = durationText ?: when {
            isMissed -> "Пропущенный"
            state == "rejected" -> "Отклоненный"
            isOutgoing -> "Отмененный"
            else -> stateLabel
        }

    private val stateLabel: String
        get() = when (state) {
            "ringing_remote" -> "Входящий вызов"
            "dialing_remote" -> "Набор"
            "accepted_joined" -> "Разговор"
            "accepted_waiting_join" -> "Подключение"
            "waiting_local_join" -> "Подключение голоса"
            "held" -> "На удержании"
            "ended" -> "Завершен"
            else -> state.ifBlank { "Состояние неизвестно" }
        }

    val durationText: String? get() {
        val endMs = parseIsoInstantMillis(endedAt) ?: return null
        // The media join time is preferred over the accept time, so ringing and setup are not
        // counted as talk time.
        val connectedMs = parseIsoInstantMillis(joinedAt)
            ?: parseIsoInstantMillis(acceptedAt)
            ?: return null
        // Clamped at zero so a connect time after the end time gives 0 s, not a negative duration;
        // under one second returns null so historySubtitle falls back to a state label. Example:
        // joined at 10:00:05, ended at 10:01:10 gives 65 s.
        val seconds = ((endMs - connectedMs).coerceAtLeast(0L) / 1000L).toInt()
        return seconds.takeIf { it > 0 }?.let(::formatCallDuration)
    }

    fun groupedSummary(callCount: Int): String =
        if (callCount > 1) "$compactSummary ($callCount)" else compactSummary

    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("direction", direction)
        .put("caller_number", callerNumber)
        .put("caller_display_name", callerDisplayName)
        .put("called_number", calledNumber)
        .put("remote_display_name", remoteDisplayName)
        .put("dongle_name", dongleName)
        .put("state", state)
        .put("active_leg", activeLeg)
        .put("end_reason", endReason)
        .put("created_at", createdAt)
        .put("accepted_at", acceptedAt)
        .put("joined_at", joinedAt)
        .put("ended_at", endedAt)
        .put("updated_at", updatedAt)

    companion object {
        // optString returns "" for missing keys, so older or partial records load with blank
        // fields. Keys must match toJson.
        fun fromJson(json: JSONObject) = CallRecord(
            id = json.optString("id"),
            direction = json.optString("direction"),
            callerNumber = json.optString("caller_number"),
            callerDisplayName = json.optString("caller_display_name"),
            calledNumber = json.optString("called_number"),
            remoteDisplayName = json.optString("remote_display_name"),
            dongleName = json.optString("dongle_name"),
            state = json.optString("state"),
            activeLeg = json.optString("active_leg"),
            endReason = json.optString("end_reason"),
            createdAt = json.optString("created_at"),
            acceptedAt = json.optString("accepted_at"),
            joinedAt = json.optString("joined_at"),
            endedAt = json.optString("ended_at"),
            updatedAt = json.optString("updated_at")
        )

        fun fromSession(snapshot: CallSessionSnapshot): CallRecord {
            // Legacy direction/state values win; otherwise they are derived from the session model.
            val direction = snapshot.legacyDirection.ifBlank {
                when (snapshot.direction) {
                    "incoming" -> "gsm_inbound"
                    "outgoing" -> "gsm_outbound"
                    else -> ""
                }
            }
            return CallRecord(
                id = snapshot.id,
                direction = direction,
                callerNumber = snapshot.callerNumber.ifBlank {
                    // When the caller number is missing, outbound calls use the local number as
                    // caller and the remote number as called; the check below mirrors this.
                    if (direction == "gsm_outbound") snapshot.localNumber else snapshot.remoteNumber
                },
                callerDisplayName = snapshot.callerDisplayName,
                calledNumber = snapshot.calledNumber.ifBlank {
                    if (direction == "gsm_outbound") snapshot.remoteNumber else snapshot.localNumber
                },
                remoteDisplayName = snapshot.remoteDisplayName.ifBlank { snapshot.callerDisplayName },
                dongleName = snapshot.dongleName,
                state = snapshot.legacyState.ifBlank {
                    // A ringing session with any direction other than gsm_inbound, including a
                    // blank one, is treated as outbound dialing.
                    when (snapshot.state) {
                        "ringing" -> if (direction == "gsm_inbound") "ringing_remote" else "dialing_remote"
                        "accepting" -> "accepted_waiting_join"
                        "media_connecting" -> "waiting_local_join"
                        "active" -> "accepted_joined"
                        "held" -> "held"
                        "ended" -> if (snapshot.endReason == "rejected") "rejected" else "ended"
                        else -> snapshot.state
                    }
                },
                activeLeg = snapshot.legacyActiveLeg,
                endReason = snapshot.endReason,
                createdAt = snapshot.createdAt,
                acceptedAt = snapshot.acceptedAt,
                joinedAt = snapshot.mediaConnectedAt,
                endedAt = snapshot.endedAt,
                updatedAt = snapshot.updatedAt
            )
        }
    }
}
