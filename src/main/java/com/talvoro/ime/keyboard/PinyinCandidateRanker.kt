/*
 * Orders candidates for one raw input: preferred terms first, then more recorded uses, then a
 * later last use, and finally the incoming order, so the index tie-break keeps otherwise equal
 * candidates in the delegate's order.
 */
package com.talvoro.ime.keyboard

object PinyinCandidateRanker {
    fun rank(
        rawPinyin: String,
        candidates: List<PinyinCandidate>,
        learningSignals: Map<Pair<String, String>, PinyinLearningSignal>,
        preferredTerms: Set<String>,
    ): List<PinyinCandidate> {
        return candidates
            .withIndex()
            .sortedWith(
                compareByDescending<IndexedValue<PinyinCandidate>> { (_, candidate) ->
                    candidate.text in preferredTerms
                }.thenByDescending { (_, candidate) ->
                    learningSignals[learningKey(rawPinyin, candidate)]?.useCount ?: 0
                }.thenByDescending { (_, candidate) ->
                    learningSignals[learningKey(rawPinyin, candidate)]?.lastUsedAtMillis ?: 0L
                }.thenBy { (index, _) ->
                    index
                },
            )
            .map { (_, candidate) -> candidate }
    }

    fun learningKey(
        rawPinyin: String,
        candidate: PinyinCandidate,
    ): Pair<String, String> {
        // Clamping keeps take() inside the input; with input "nihao" and 2 consumed characters,
        // the key pairs the normalized "ni" with the candidate text.
        val consumed = candidate.consumedRawChars.coerceIn(0, rawPinyin.length)
        return PinyinLexicon.normalize(rawPinyin.take(consumed)) to candidate.text
    }
}
