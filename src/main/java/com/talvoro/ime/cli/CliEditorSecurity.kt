/*
 * The three classes CliEditorPolicy.classify can return for an editor.
 */
package com.talvoro.ime.cli

enum class CliEditorSecurity {
    REGULAR,
    TERMINAL_AMBIGUOUS,
    CONFIRMED_SENSITIVE
}
