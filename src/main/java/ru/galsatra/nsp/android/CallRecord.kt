/*
 * Models one call for the call list and history, and turns phone numbers into display text, dial
 * strings and grouping keys. CallRecord holds raw string fields, filled either from a stored JSON
 * object via fromJson, which mirrors toJson's keys, or from a network CallSessionSnapshot via
 * fromSession. Its computed properties then derive direction, missed status, labels and duration
 * from those strings on every read. The top-level helpers start from sanitizedDialString:
 * formatPhoneNumberForDisplay picks a Russian, NANP or generic international layout, while the key
 * functions reduce a number to its last ten digits so that differently prefixed forms of one
 * number match.
 */
package ru.galsatra.nsp.android

import java.util.Locale
import org.json.JSONObject
import ru.galsatra.nsp.android.core.network.CallSessionSnapshot

/**
 * All fields are plain strings, with timestamps kept as ISO text and blank meaning unset; every
 * derived property below is recomputed from them on each access rather than cached.
 */
data class CallRecord(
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
     * Any direction text containing "out", such as the "gsm_outbound" value set by fromSession,
     * counts as outgoing.
     */
    val isOutgoing get() = direction.lowercase(Locale.ROOT).contains("out")

    /**
     * Outgoing calls prefer the called number and incoming ones the caller, each falling back to
     * the other side and then to a fixed placeholder label, so the result is never blank.
     */
    val displayNumber get() =
        if (isOutgoing) calledNumber.trim().ifBlank { callerNumber.trim().ifBlank { "Неизвестный номер" } }
        else callerNumber.trim().ifBlank { calledNumber.trim().ifBlank { "Неизвестный номер" } }

    /**
     * The placeholder label has no digits, so it sanitizes to blank and gives null; a record with
     * no numbers therefore has no dialable number.
     */
    val dialableNumber: String? get() = displayNumber.sanitizedDialString().takeIf { it.isNotBlank() }

    /**
     * Numbers that share their last ten digits get one key; records with no dialable number get a
     * key built from their id, so they are never merged with each other.
     */
    val recentLookupKey: String get() = dialableNumber?.recentGroupKey() ?: "call:$id"

    val recentGroupDispositionKey: String get() = if (isMissed) "missed" else "connected_or_outgoing"

    /**
     * A call counts as missed when its direction text contains "in", it never got an accepted or
     * media-joined timestamp, and it finished as ended or rejected.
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

    /**
     * A measurable duration takes precedence over any status text; without one, missed wins over
     * rejected, and any other outgoing call is shown as cancelled.
     */
    val historySubtitle: String
        get() = durationText ?: when {
            isMissed -> "Пропущенный"
            state == "rejected" -> "Отклоненный"
            isOutgoing -> "Отмененный"
            else -> stateLabel
        }

    /**
     * Only reached from historySubtitle when there is no duration; unknown non-blank states are
     * shown as their raw value.
     */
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

    /**
     * Needs an end time plus a join time, or the accept time when no join was recorded; if either
     * cannot be parsed, there is no duration.
     */
    val durationText: String? get() {
        val endMs = endedAt.parseIsoInstantMillis() ?: return null
        val connectedMs = joinedAt.parseIsoInstantMillis()
            ?: acceptedAt.parseIsoInstantMillis()
            ?: return null
        // Negative spans are clipped to zero and sub-second remainders are truncated: accepted at
        // 10:00:00 and ended at 10:01:05.9 gives 65 seconds, while a span under one second yields
        // null below.
        val seconds = ((endMs - connectedMs).coerceAtLeast(0L) / 1000L).toInt()
        return seconds.takeIf { it > 0 }?.formatCallDuration()
    }

    /**
     * Appends the group size only for groups of two or more calls.
     */
    fun groupedSummary(callCount: Int): String =
        if (callCount > 1) "$compactSummary ($callCount)" else compactSummary

    /**
     * Keys are snake_case and must stay in step with fromJson, which reads the same fifteen keys
     * back.
     */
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
        // optString yields an empty string for a missing key, so partial stored objects load with
        // blank fields instead of failing.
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
                // Maps the session model's direction onto the values that isOutgoing and isMissed
                // test; any other value leaves direction blank.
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
                    // Only an outbound call has the local number as caller; every other direction,
                    // including blank, treats the remote side as caller, and calledNumber below
                    // mirrors this.
                    if (direction == "gsm_outbound") snapshot.localNumber else snapshot.remoteNumber
                },
                callerDisplayName = snapshot.callerDisplayName,
                calledNumber = snapshot.calledNumber.ifBlank {
                    if (direction == "gsm_outbound") snapshot.remoteNumber else snapshot.localNumber
                },
                remoteDisplayName = snapshot.remoteDisplayName.ifBlank { snapshot.callerDisplayName },
                dongleName = snapshot.dongleName,
                state = snapshot.legacyState.ifBlank {
                    // The resulting state names are the ones stateLabel recognizes. Ringing
                    // becomes ringing_remote only for an inbound direction, and an ended call with
                    // end reason rejected becomes rejected, which isMissed and historySubtitle
                    // test. Unknown states pass through unchanged.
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

// Known international calling codes, used to split the country code off a "+" number.
private val InternationalCallingCodes = """
1 7 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58 60 61 62 63 64 65 66
81 82 84 86 90 91 92 93 94 95 98
211 212 213 216 218 220 221 222 223 224 225 226 227 228 229 230 231 232 233 234 235 236 237 238 239 240 241 242 243 244 245 246 248 249
250 251 252 253 254 255 256 257 258 260 261 262 263 264 265 266 267 268 269 290 291 297 298 299
350 351 352 353 354 355 356 357 358 359 370 371 372 373 374 375 376 377 378 380 381 382 383 385 386 387 389
420 421 423
500 501 502 503 504 505 506 507 508 509 590 591 592 593 594 595 596 597 598 599
670 672 673 674 675 676 677 678 679 680 681 682 683 685 686 687 688 689 690 691 692
850 852 853 855 856 880 886
960 961 962 963 964 965 966 967 968 970 971 972 973 974 975 976 977 992 993 994 995 996 998
""".trim().split(Regex("""\s+""")).toSet()

/**
 * Keeps digits, '*' and '#', and a '+' only when it is the first character after trimming;
 * everything else is dropped. Example: " +7 (916) 123-45-67 " becomes "+79161234567", while
 * "8+916" becomes "8916".
 */
fun String.sanitizedDialString(): String = buildString {
    for ((index, char) in this@sanitizedDialString.trim().withIndex()) {
        when {
            char.isDigit() -> append(char)
            char == '+' && index == 0 -> append(char)
            char == '*' || char == '#' -> append(char)
        }
    }
}

/**
 * Chooses a layout from the leading '+' and the digits; numbers matching no branch are returned as
 * their dial string, so "9161234567" stays unformatted.
 */
fun String.formatPhoneNumberForDisplay(): String {
    val dialString = sanitizedDialString()
    // Text without digits, such as a name, comes back trimmed, and a digitless code like "*#"
    // comes back sanitized.
    if (dialString.isBlank() || dialString.none(Char::isDigit)) {
        return dialString.ifBlank { trim() }
    }

    val digits = filter(Char::isDigit)
    return when {
        // The "+7" and "+1" branches drop the country digit and pass the rest to the matching
        // formatter; any other "+" number goes through the calling-code lookup.
        dialString.startsWith("+") && digits.startsWith("7") -> formatRussianNumber(
            leadingPrefix = "+7",
            digits = digits.drop(1),
        )
        dialString.startsWith("+") && digits.startsWith("1") -> formatNanpNumber(
            leadingPrefix = "+1",
            digits = digits.drop(1),
        )
        dialString.startsWith("+") -> formatInternationalNumber(digits)
        // Eleven digits without '+' are read as domestic Russian forms: a leading 8 keeps the 8,
        // while a leading 7 is rewritten as "+7".
        digits.length == 11 && digits.startsWith("8") -> formatRussianNumber(
            leadingPrefix = "8",
            digits = digits.drop(1),
        )
        digits.length == 11 && digits.startsWith("7") -> formatRussianNumber(
            leadingPrefix = "+7",
            digits = digits.drop(1),
        )
        else -> dialString
    }
}

/**
 * Splits the national digits into 3-3-2-2 groups and appends anything beyond ten digits as further
 * groups. Example: "9161234567" with prefix "+7" gives "+7 (916) 123-45-67".
 */
private fun formatRussianNumber(
    leadingPrefix: String,
    digits: String,
): String {
    val areaCode = digits.take(3)
    val afterAreaCode = digits.drop(areaCode.length)
    val firstGroup = afterAreaCode.take(3)
    val afterFirstGroup = afterAreaCode.drop(firstGroup.length)
    val secondGroup = afterFirstGroup.take(2)
    val thirdGroup = afterFirstGroup.drop(secondGroup.length).take(2)
    val extraDigits = afterFirstGroup.drop(secondGroup.length + thirdGroup.length)

    return buildString {
        append(leadingPrefix)
        if (areaCode.isNotEmpty()) {
            append(" (")
            append(areaCode)
            // The closing parenthesis and each following separator appear only once the previous
            // group is complete, so a partly typed "+791" renders as "+7 (91" with no trailing
            // punctuation.
            if (areaCode.length == 3) {
                append(")")
            }
        }
        if (firstGroup.isNotEmpty()) {
            if (areaCode.length == 3) {
                append(" ")
            }
            append(firstGroup)
        }
        if (secondGroup.isNotEmpty()) {
            if (firstGroup.length == 3) {
                append("-")
            }
            append(secondGroup)
        }
        if (thirdGroup.isNotEmpty()) {
            if (secondGroup.length == 2) {
                append("-")
            }
            append(thirdGroup)
        }
        // Digits past the tenth are grouped separately: "916123456712345" leaves "12345", appended
        // as " 123 45".
        if (extraDigits.isNotEmpty()) {
            append(" ")
            append(extraDigits.groupNationalDigits().joinToString(" "))
        }
    }
}

/**
 * Uses the same incremental scheme as the Russian layout but with 3-3-4 groups, so "2125551234"
 * with prefix "+1" becomes "+1 (212) 555-1234".
 */
private fun formatNanpNumber(
    leadingPrefix: String,
    digits: String,
): String {
    val areaCode = digits.take(3)
    val exchangeCode = digits.drop(areaCode.length).take(3)
    val lineNumber = digits.drop(areaCode.length + exchangeCode.length).take(4)
    val extraDigits = digits.drop(areaCode.length + exchangeCode.length + lineNumber.length)

    return buildString {
        append(leadingPrefix)
        if (areaCode.isNotEmpty()) {
            append(" (")
            append(areaCode)
            if (areaCode.length == 3) {
                append(")")
            }
        }
        if (exchangeCode.isNotEmpty()) {
            if (areaCode.length == 3) {
                append(" ")
            }
            append(exchangeCode)
        }
        if (lineNumber.isNotEmpty()) {
            if (exchangeCode.length == 3) {
                append("-")
            }
            append(lineNumber)
        }
        if (extraDigits.isNotEmpty()) {
            append(" ")
            append(extraDigits.groupNationalDigits().joinToString(" "))
        }
    }
}

/**
 * Example: digits "442071234567" take "44" as the country code because "442" is not listed, and
 * the rest is grouped into "+44 207 123 4567".
 */
private fun formatInternationalNumber(digits: String): String {
    if (digits.isEmpty()) {
        return "+"
    }

    val countryCode = digits.internationalCountryCode()
    val nationalDigits = digits.drop(countryCode.length).groupNationalDigits()
    if (nationalDigits.isEmpty()) {
        return "+$countryCode"
    }

    return "+$countryCode ${nationalDigits.joinToString(" ")}"
}

// Longest known prefix of up to three digits; falls back to the first three digits.
private fun String.internationalCountryCode(): String {
    val maxLength = minOf(3, length)
    // Tries three digits before two and one, so "380..." yields "380" even though "3" and "38" are
    // not listed.
    for (candidateLength in maxLength downTo 1) {
        val candidate = take(candidateLength)
        if (candidate in InternationalCallingCodes) {
            return candidate
        }
    }
    return take(minOf(3, length))
}

// Splits into groups of three, leaving a final group of up to four digits.
private fun String.groupNationalDigits(): List<String> {
    if (isEmpty()) {
        return emptyList()
    }
    if (length <= 4) {
        return listOf(this)
    }

    val groups = mutableListOf<String>()
    var remainingDigits = this
    // Keeps cutting three digits while more than four remain, so "12345" gives ["123", "45"] and
    // "1234567" gives ["123", "4567"].
    while (remainingDigits.length > 4) {
        groups += remainingDigits.take(3)
        remainingDigits = remainingDigits.drop(3)
    }
    groups += remainingDigits
    return groups
}

// Key for grouping recent calls: last ten digits, otherwise the lowercased trimmed text.
internal fun String.recentGroupKey(): String {
    val digitsOnly = buildString {
        for (char in this@recentGroupKey) {
            if (char.isDigit()) {
                append(char)
            }
        }
    }
    // Example: "+7 916 123-45-67" and "8 (916) 123-45-67" both yield "9161234567"; a short number
    // like "112" is kept whole.
    return when {
        digitsOnly.length >= 10 -> digitsOnly.takeLast(10)
        digitsOnly.isNotBlank() -> digitsOnly
        else -> trim().lowercase()
    }
}

// Digits only, the last ten when there are more, so "+7 916..." and "8 916..." share a key; blank
// when the text has no digits.
fun phoneLookupKey(number: String): String = number.filter(Char::isDigit).takeLast(10)

// The dial string without '*' and '#': digits with a leading '+' kept.
fun normalizedPhoneNumber(number: String): String = number.sanitizedDialString().filter { it != '*' && it != '#' }

// First letters of up to two words that start with a letter; blank when there are none.
fun initialsFromDisplayName(displayName: String): String =
    displayName.trim().split(Regex("""\s+"""))
        .filter { it.firstOrNull()?.isLetter() == true }
        .take(2)
        .joinToString("") { it.first().uppercase() }
