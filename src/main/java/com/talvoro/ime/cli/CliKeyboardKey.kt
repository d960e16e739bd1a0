/*
 * One key: its visible label, the action it sends, its weight, and an accessibility label that
 * defaults to the visible label.
 */
package com.talvoro.ime.cli

data class CliKeyboardKey(
    val label: String,
    val action: CliKeyboardAction,
    val weight: Float = 1f,
    val accessibilityLabel: String = label
)
