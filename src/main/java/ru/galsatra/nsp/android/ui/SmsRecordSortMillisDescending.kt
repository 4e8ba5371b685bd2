package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.SMSRecord

// Orders records newest first by sortMillis.
class SmsRecordSortMillisDescending : Comparator<SMSRecord> {
    override fun compare(a: SMSRecord, b: SMSRecord): Int {
        // Arguments are swapped, so larger sortMillis sorts first, for example 200 before 100.
        return compareValues(b.sortMillis, a.sortMillis)
    }
}
