/*
 * Pairs an original transcript string with its replacement text.
 */
package com.talvoro.ime.cli

data class CliTranscriptCorrection(
    val original: String,
    val replacement: String,
)
