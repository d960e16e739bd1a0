/*
 * Holds raw and normalized transcript text with a list of corrections.
 */
package com.talvoro.ime.cli

data class CliTranscriptResult(
    val original: String,
    val normalized: String,
    val corrections: List<CliTranscriptCorrection>,
)
