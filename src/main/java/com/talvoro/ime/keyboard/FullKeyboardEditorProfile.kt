/*
 * Per-editor settings: an optional forced language and page, the action key, and flags for
 * sensitivity, language locking, ASCII and learning.
 */
package com.talvoro.ime.keyboard

data class FullKeyboardEditorProfile(
    val forcedLanguage: FullKeyboardLanguage?,
    val forcedPage: FullKeyboardPage?,
    val editorAction: FullKeyboardEditorAction,
    val sensitive: Boolean,
    val lockLanguage: Boolean,
    val asciiOnly: Boolean,
    val allowPersonalizedLearning: Boolean,
)
