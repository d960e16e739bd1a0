/*
 * Holds a half-open span of Long times: the start is inside it and the end is just past it.
 */
package com.talvoro.ime.history

data class InputHistoryDayRange(
    val startInclusive: Long,
    val endExclusive: Long,
)
