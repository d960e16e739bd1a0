/*
 * Picks the first candidate that consumes the whole raw input, or null if none does.
 */
package com.talvoro.ime.keyboard

object PinyinCommitPolicy {
    fun fullConsumptionCandidate(
        rawPinyin: String,
        candidates: List<PinyinCandidate>,
    ): PinyinCandidate? = candidates.firstOrNull { it.consumedRawChars == rawPinyin.length }
}
