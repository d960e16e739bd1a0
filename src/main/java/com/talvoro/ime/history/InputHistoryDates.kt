/*
 * Converts a calendar date into the epoch-millisecond span that day covers in a time zone, which
 * defaults to the system zone.
 */
package com.talvoro.ime.history

import java.time.LocalDate
import java.time.ZoneId

object InputHistoryDates {
    fun range(date: LocalDate, zoneId: ZoneId = ZoneId.systemDefault()): InputHistoryDayRange {
        // The end is the next day's start, so 23- or 25-hour daylight-saving days are measured
        // exactly.
        return InputHistoryDayRange(
            startInclusive = date.atStartOfDay(zoneId).toInstant().toEpochMilli(),
            endExclusive = date.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli(),
        )
    }
}
