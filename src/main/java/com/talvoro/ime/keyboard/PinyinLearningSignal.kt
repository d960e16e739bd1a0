/*
 * Records how often a candidate was chosen and when it was last used.
 */
package com.talvoro.ime.keyboard

data class PinyinLearningSignal(
    val useCount: Int,
    val lastUsedAtMillis: Long,
)
