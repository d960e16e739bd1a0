/*
 * Shift modes: off, one-shot for the next character, or locked.
 */
package com.talvoro.ime.keyboard

internal enum class FullKeyboardShiftState {
    OFF,
    ONCE,
    LOCKED,
}
