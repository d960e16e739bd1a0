/*
 * Turns one recognition response into committed utterances plus a single interim string. Each
 * non-empty utterance flagged definite becomes a keyed committed entry, and other non-empty
 * utterances are joined in array order into the interim text.
 */
package com.talvoro.ime.asr

import org.json.JSONArray
import org.json.JSONObject

internal object AsrRecognitionUpdateParser {
    fun parse(response: JSONObject): AsrRecognitionUpdate {
        // No result object means nothing is committed and the interim text is empty.
        val result = response.optJSONObject("result") ?: return AsrRecognitionUpdate(emptyList(), "")
        val utterances = result.optJSONArray("utterances")
        val definiteUtterances = mutableListOf<AsrCommittedText>()
        val interimText = StringBuilder()
        var usedUtterances = false

        if (utterances != null) {
            for (index in 0 until utterances.length()) {
                val utterance = utterances.optJSONObject(index) ?: continue
                val text = utterance.optString("text", "")
                // Empty-text utterances are skipped and do not count as used, so an array whose
                // utterances are all empty still triggers the fallback below.
                if (text.isEmpty()) continue
                usedUtterances = true

                if (utterance.optBoolean("definite", false)) {
                    // Key is built from the utterance's time span and text.
                    definiteUtterances += AsrCommittedText(
                        key = utterance.optLong("start_time").toString() + "-" +
                            utterance.optLong("end_time") + "-" +
                            text,
                        text = text,
                    )
                } else {
                    interimText.append(text)
                }
            }
        }

        // Without usable utterances, fall back to the result's overall text.
        if (!usedUtterances) {
            // Example: with utterances absent or all empty and result text "hello", the interim
            // text is "hello" and nothing is committed.
            interimText.append(result.optString("text", ""))
        }

        return AsrRecognitionUpdate(
            definiteUtterances = definiteUtterances,
            interimText = interimText.toString(),
        )
    }
}
