/*
 * Rebuilds candidates for a list of texts, taking each consumed-character count from fallback
 * candidates with the same text.
 */
package com.talvoro.ime.keyboard

object PinyinCandidateConsumption {
    const val UNKNOWN_CONSUMPTION = 0

    fun resolve(
        rawPinyin: String,
        candidateTexts: List<String>,
        fallbackCandidates: List<PinyinCandidate>,
    ): List<PinyinCandidate> {
        // Texts whose fallback entries disagree get UNKNOWN_CONSUMPTION; counts 2 and 4 for one
        // text yield 0, and a lone count above the input length is capped to it.
        val consumptionByText = fallbackCandidates
            .groupBy { it.text }
            .mapValues { (_, candidates) ->
                candidates
                    .map { it.consumedRawChars }
                    .distinct()
                    .singleOrNull()
                    ?.coerceAtMost(rawPinyin.length)
                    ?: UNKNOWN_CONSUMPTION
            }

        return candidateTexts.map { candidateText ->
            PinyinCandidate(
                text = candidateText,
                consumedRawChars = consumptionByText[candidateText] ?: UNKNOWN_CONSUMPTION,
            )
        }
    }
}
