package com.talvoro.ime.keyboard

/**
 * The full keyboard's pages.
 */
enum class FullKeyboardPage {
    LETTERS,
    SYMBOLS
}
