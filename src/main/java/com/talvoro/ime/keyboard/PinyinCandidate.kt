/*
 * Holds a candidate's text and how many raw input characters it consumes.
 */
package com.talvoro.ime.keyboard

data class PinyinCandidate(
    val text: String,
    val consumedRawChars: Int,
)
