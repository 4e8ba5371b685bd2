package ru.galsatra.nsp.android.ui

import ru.galsatra.nsp.android.SMSRecord

// Orders records newest first by sortMillis.
class SmsRecordSortMillisDescending<T> : java.util.Comparator<SMSRecord> {
    public override fun compare(a: SMSRecord, b: SMSRecord): Int {
        // Arguments are swapped, so larger sortMillis sorts first, for example 200 before 100.
        return kotlin.comparisons.compareValues(b.sortMillis, a.sortMillis)
    }
}
