/*
 * Holds a piece of text together with its start and end positions.
 */
package com.talvoro.ime.history

data class HotwordSelectionUnit(
    val text: String,
    val start: Int,
    val end: Int,
)
