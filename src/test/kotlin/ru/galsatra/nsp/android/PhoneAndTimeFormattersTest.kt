/*
 * Pins the exact output of the phone-number, lookup-key, duration and timestamp helpers, and of
 * CallRecord's derived fields. The cases use Russian and foreign numbers in several formats,
 * partial input, future times and a JSON round trip.
 */
package ru.galsatra.nsp.android

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PhoneAndTimeFormattersTest {
    @Test
    fun formatsPhoneNumbers() {
        assertEquals("+7 (916) 123-45-67", "+79161234567".formatPhoneNumberForDisplay())
        assertEquals("8 (916) 123-45-67", "8 916 123 45 67".formatPhoneNumberForDisplay())
        // A partial number is formatted only as far as its digits go.
        assertEquals("+7 (91", "+791".formatPhoneNumberForDisplay())
        assertEquals("+1 (212) 555-0123", "+12125550123".formatPhoneNumberForDisplay())
        assertEquals("+380 671 234 567", "+380671234567".formatPhoneNumberForDisplay())
        assertEquals("*#", " *#".formatPhoneNumberForDisplay())
        // Only digits, * and #, and the leading plus survive. Letters, dashes, spaces and the
        // trailing plus are dropped.
        assertEquals("+79*#", " +7-9a*#+".sanitizedDialString())
    }

    @Test
    fun keysMatchOneNumberInEveryFormat() {
        val keys = listOf("+7 916 123-45-67", "89161234567", "9161234567").map(::phoneLookupKey)
        // The +7, 8 and bare forms of one number all reduce to the same ten-digit key.
        assertEquals(setOf("9161234567"), keys.toSet())
        assertEquals("9161234567", "8 (916) 123-45-67".recentGroupKey())
        assertEquals("+79161234567", normalizedPhoneNumber("+7 (916) 123-45-67 #"))
        assertEquals("", phoneLookupKey("unknown"))
        // Takes the first letters of the first two words, upper-cased. Extra spaces and the third
        // word are ignored.
        assertEquals("ИП", initialsFromDisplayName(" иван  петров сидоров"))
    }

    @Test
    fun formatsDurationsAndTimestamps() {
        // Zero seconds still reads as one second.
        assertEquals("1 с", 0.formatCallDuration())
        assertEquals("1 мин 5 с", 65.formatCallDuration())
        // 3725 s is 1 h 2 min 5 s; once hours are shown, the seconds are dropped.
        assertEquals("1 ч 2 мин", 3725.formatCallDuration())
        assertNull("not a date".parseIsoInstantMillis())
        val tenMinutesAgo = Instant.ofEpochMilli(System.currentTimeMillis() - 600_000).toString()
        assertEquals("10 мин назад", relativeCallTimestamp(tenMinutesAgo))
        // A time 30 s in the future reads as "только что".
        assertEquals("только что", relativeCallTimestamp(Instant.now().plusSeconds(30).toString()))
    }

    @Test
    fun callRecordsTellMissedCallsAndTalkTime() {
        val call = CallRecord(
            id = "c1", direction = "gsm_inbound", callerNumber = "+79161234567", calledNumber = "",
            dongleName = "", state = "ended", activeLeg = "", endReason = "", createdAt = "",
            acceptedAt = "", joinedAt = "", endedAt = "2026-01-01T10:01:10Z", updatedAt = "",
        )
        // An inbound call that ended with no acceptedAt counts as missed.
        assertTrue(call.isMissed)
        assertEquals("Пропущенный", call.historySubtitle)
        val answered = call.copy(acceptedAt = "2026-01-01T10:00:00Z", joinedAt = "2026-01-01T10:00:05Z")
        assertFalse(answered.isMissed)
        // Talk time runs from joinedAt to endedAt: 10:00:05 to 10:01:10 is 65 s. Counting from
        // acceptedAt would give 70 s.
        assertEquals("1 мин 5 с", answered.durationText)
        assertEquals("9161234567", answered.recentLookupKey)
        // toJson followed by fromJson must keep every field.
        assertEquals(answered, CallRecord.fromJson(answered.toJson()))
    }
}
