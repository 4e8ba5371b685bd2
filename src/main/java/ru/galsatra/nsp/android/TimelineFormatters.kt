/*
 * Turns ISO-8601 instant strings and second counts into short Russian labels for call and message
 * lists. Each timestamp formatter first goes through parseIsoInstantMillis and returns an empty
 * string when parsing fails. It then compares the instant, taken in the device zone, against
 * today's date or the current clock. The zone and the formatters are top-level values read once at
 * initialization, so a later change of the system zone is not seen.
 */
package ru.galsatra.nsp.android

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val DeviceZone: ZoneId = ZoneId.systemDefault()

private val TimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

private val DateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("d MMM", Locale.forLanguageTag("ru"))

private val ShortDateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yy", Locale.forLanguageTag("ru"))

private val WeekdayFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEEE", Locale.forLanguageTag("ru"))

fun String.parseIsoInstantMillis(): Long? {
    val value = trim()
    if (value.isEmpty()) {
        return null
    }
    // Instant.parse throws on text it cannot read, such as a bare date, and runCatching turns that
    // into null.
    return runCatching { Instant.parse(value).toEpochMilli() }.getOrNull()
}

fun compactCallTimestamp(isoTimestamp: String): String {
    val timestampMillis = isoTimestamp.parseIsoInstantMillis() ?: return ""
    val moment = Instant.ofEpochMilli(timestampMillis).atZone(DeviceZone).toLocalDateTime()
    val today = LocalDate.now(DeviceZone)
    val date = moment.toLocalDate()

    return when {
        date == today -> TimeFormatter.format(moment)
        // Dates older than yesterday, and also future dates, show as the day with an abbreviated
        // month.
        date == today.minusDays(1) -> "Вчера"
        else -> DateFormatter.format(moment)
    }
}

fun historyCallTimestamp(isoTimestamp: String): String {
    val timestampMillis = isoTimestamp.parseIsoInstantMillis() ?: return ""
    val moment = Instant.ofEpochMilli(timestampMillis).atZone(DeviceZone).toLocalDateTime()
    val today = LocalDate.now(DeviceZone)
    val time = TimeFormatter.format(moment)

    return when {
        moment.toLocalDate() == today -> "Сегодня · $time"
        moment.toLocalDate() == today.minusDays(1) -> "Вчера · $time"
        // The check is "not before", so future dates also land here. A date six days back still
        // shows its weekday name, while one seven days back falls through to dd.MM.yy.
        !moment.toLocalDate().isBefore(today.minusDays(6)) -> {
            val weekday = WeekdayFormatter.format(moment)
                .replaceFirstChar { character -> character.uppercaseChar() }
            "$weekday · $time"
        }
        else -> "${ShortDateFormatter.format(moment)} · $time"
    }
}

fun relativeCallTimestamp(isoTimestamp: String): String {
    val timestampMillis = isoTimestamp.parseIsoInstantMillis() ?: return ""
    // A timestamp in the future is clamped to zero elapsed time and reads "только что". For
    // example, 90 minutes gives toHours 1 and toDays 0, so the label is "1 ч назад".
    val duration = Duration.ofMillis((System.currentTimeMillis() - timestampMillis).coerceAtLeast(0))
    return when {
        duration.toMinutes() < 1 -> "только что"
        duration.toHours() < 1 -> "${duration.toMinutes()} мин назад"
        duration.toDays() < 1 -> "${duration.toHours()} ч назад"
        // This uses elapsed time, not calendar dates, so anything from 24 to under 48 hours reads
        // "вчера".
        duration.toDays() == 1L -> "вчера"
        else -> "${duration.toDays()} дн назад"
    }
}

fun Int.formatCallDuration(): String {
    // Zero or negative input is shown as one second. For example, 3725 seconds is 62 minutes,
    // which gives "1 ч 2 мин"; leftover seconds are dropped once the value passes an hour.
    val durationSec = coerceAtLeast(1)
    val totalMinutes = durationSec / 60
    val remainingSeconds = durationSec % 60

    return when {
        durationSec < 60 -> "$durationSec с"
        totalMinutes < 60 && remainingSeconds == 0 -> "$totalMinutes мин"
        totalMinutes < 60 -> "$totalMinutes мин $remainingSeconds с"
        else -> {
            val totalHours = totalMinutes / 60
            val minutesPart = totalMinutes % 60
            if (minutesPart == 0) {
                "$totalHours ч"
            } else {
                "$totalHours ч $minutesPart мин"
            }
        }
    }
}
