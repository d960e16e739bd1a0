/*
 * Wraps another PinyinEngine: each query fetches the delegate's first page of up to 128
 * candidates, reorders them by preferred terms and stored selection history, then cuts the
 * requested page from that reordered list. Selections go to the delegate and, while learning is
 * enabled, to the learning store, whose snapshot feeds later rankings.
 */
package com.talvoro.ime.keyboard

import java.io.IOException

internal class PersonalizedPinyinEngine(
    private val delegate: PinyinEngine,
    private val learningStore: PinyinLearningStore,
    private val preferredTerms: () -> Set<String> = { emptySet() },
    private val learningEnabled: () -> Boolean = { true },
) : PinyinEngine {
    @Throws(IOException::class)
    override fun query(
        rawPinyin: String,
        pageIndex: Int,
        pageSize: Int,
    ): PinyinResult {
        val safePageIndex = pageIndex.coerceAtLeast(0)
        val safePageSize = pageSize.coerceAtLeast(0)
        // Only these first MAX_RANKED_CANDIDATES results are ranked, so a candidate the delegate
        // places beyond them never appears on any page.
        val rankedResult = delegate.query(
            rawPinyin = rawPinyin,
            pageIndex = 0,
            pageSize = MAX_RANKED_CANDIDATES,
        )
        val rankedCandidates = PinyinCandidateRanker.rank(
            rawPinyin = rawPinyin,
            candidates = rankedResult.candidates,
            learningSignals = if (learningEnabled()) {
                learningStore.snapshot()
            } else {
                emptyMap()
            },
            preferredTerms = preferredTerms(),
        )
        // Long math keeps index times size from overflowing; page 2 of size 12 starts at 24, and a
        // start past the list or past Int.MAX_VALUE gives an empty page.
        val start = safePageIndex.toLong() * safePageSize
        val pageCandidates = if (
            safePageSize == 0 ||
            start >= rankedCandidates.size ||
            start > Int.MAX_VALUE
        ) {
            emptyList()
        } else {
            rankedCandidates
                .drop(start.toInt())
                .take(safePageSize)
        }
        return rankedResult.copy(
            candidates = pageCandidates,
            pageIndex = safePageIndex,
            pageSize = safePageSize,
            totalCandidateCount = rankedCandidates.size,
        )
    }

    override fun recordSelection(rawPinyin: String, candidate: PinyinCandidate) {
        delegate.recordSelection(rawPinyin, candidate)
        if (learningEnabled()) {
            learningStore.record(rawPinyin, candidate)
        }
    }

    override fun close() {
        delegate.close()
    }

    private companion object {
        const val MAX_RANKED_CANDIDATES = 128
    }
}
