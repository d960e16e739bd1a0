/*
 * The two key pages that CliKeyboardLayout.rows can build.
 */
package com.talvoro.ime.cli

enum class CliKeyboardPage {
    LETTERS,
    SYMBOLS
}
