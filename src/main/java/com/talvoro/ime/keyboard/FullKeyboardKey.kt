/*
 * One key's label, tap action, layout weight, spoken label, optional long-press action, and
 * activated and enabled flags.
 */
package com.talvoro.ime.keyboard

data class FullKeyboardKey(
    val label: String,
    val action: FullKeyboardAction,
    val weight: Float = 1f,
    val accessibilityLabel: String = label,
    val longPressAction: FullKeyboardAction? = null,
    val activated: Boolean = false,
    val enabled: Boolean = true,
)
