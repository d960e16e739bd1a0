package com.talvoro.ime.asr

/**
 * The key tells one committed utterance from another, so it is committed only once.
 */
data class AsrCommittedText(
    val key: String,
    val text: String,
)
