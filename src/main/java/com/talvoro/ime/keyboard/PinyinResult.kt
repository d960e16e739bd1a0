/*
 * Holds one page of pinyin candidates and works out from the page index, page size and total count
 * whether neighbouring pages exist.
 */
package com.talvoro.ime.keyboard

data class PinyinResult(
    val rawPinyin: String,
    val normalizedPinyin: String,
    val candidates: List<PinyinCandidate>,
    val pageIndex: Int,
    val pageSize: Int,
    val totalCandidateCount: Int,
) {
    val hasPreviousPage: Boolean
        get() = pageIndex > 0

    /**
     * Multiplies as Long so the product cannot overflow Int, and a zero page size gives false; for
     * example, page 1 of size 5 with 12 total gives 10 < 12, which is true.
     */
    val hasNextPage: Boolean
        get() = pageSize > 0 && (pageIndex + 1L) * pageSize.toLong() < totalCandidateCount.toLong()
}
