/*
 * Holds recognition request settings: a hotword list and three feature toggles.
 */
package com.talvoro.ime.asr

data class AsrRequestOptions(
    val hotwords: List<String>,
    val enablePunctuation: Boolean,
    val enableInverseTextNormalization: Boolean,
    val enableDisfluencyDetection: Boolean,
)
