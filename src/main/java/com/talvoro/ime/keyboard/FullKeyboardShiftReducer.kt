/*
 * Pure transitions for a three-state shift key: a tap toggles between OFF and ONCE, a long press
 * toggles LOCKED, and a typed character consumes ONCE but leaves OFF and LOCKED unchanged.
 */
package com.talvoro.ime.keyboard

internal object FullKeyboardShiftReducer {
    fun onTap(state: FullKeyboardShiftState): FullKeyboardShiftState {
        return when (state) {
            FullKeyboardShiftState.OFF -> FullKeyboardShiftState.ONCE
            // Tapping while locked releases straight to OFF, not back to ONCE.
            FullKeyboardShiftState.ONCE, FullKeyboardShiftState.LOCKED -> FullKeyboardShiftState.OFF
        }
    }

    fun onLongPress(state: FullKeyboardShiftState): FullKeyboardShiftState {
        return when (state) {
            FullKeyboardShiftState.OFF, FullKeyboardShiftState.ONCE -> FullKeyboardShiftState.LOCKED
            FullKeyboardShiftState.LOCKED -> FullKeyboardShiftState.OFF
        }
    }

    fun afterCharacter(state: FullKeyboardShiftState): FullKeyboardShiftState {
        return when (state) {
            FullKeyboardShiftState.OFF, FullKeyboardShiftState.LOCKED -> state
            FullKeyboardShiftState.ONCE -> FullKeyboardShiftState.OFF
        }
    }
}
