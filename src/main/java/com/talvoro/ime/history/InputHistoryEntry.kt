/*
 * Records one piece of input text with its id, creation time and input source.
 */
package com.talvoro.ime.history

data class InputHistoryEntry(
    val id: Long,
    val createdAt: Long,
    val source: InputSource,
    val content: String,
)
