/*
 * Gives the raw input left after committing a candidate: a nonpositive count leaves it whole;
 * otherwise the consumed prefix and leading apostrophe-like separators are removed.
 */
package com.talvoro.ime.keyboard

object PinyinComposition {
    fun remainingAfterSelection(
        rawPinyin: String,
        candidate: PinyinCandidate,
    ): String {
        if (rawPinyin.isEmpty()) {
            return ""
        }
        if (candidate.consumedRawChars <= 0) {
            return rawPinyin
        }
        val consumed = candidate.consumedRawChars.coerceIn(1, rawPinyin.length)
        return rawPinyin
            .drop(consumed)
            .trimStart('\'', '’', '‘', 'ʼ')
    }
}
