/*
 * Query contract for pinyin engines; selection recording and closing default to doing nothing, and
 * queries default to page 0 of 12.
 */
package com.talvoro.ime.keyboard

import java.io.IOException

interface PinyinEngine {
    @Throws(IOException::class)
    fun query(
        rawPinyin: String,
        pageIndex: Int = 0,
        pageSize: Int = DEFAULT_PAGE_SIZE,
    ): PinyinResult

    fun recordSelection(
        rawPinyin: String,
        candidate: PinyinCandidate,
    ) {
    }

    fun close() {
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 12
    }
}
