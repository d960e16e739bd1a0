package com.talvoro.ime.asr

/**
 * Committed utterances in response order, and the interim text still being recognized.
 */
data class AsrRecognitionUpdate(
    val definiteUtterances: List<AsrCommittedText>,
    val interimText: String,
)
