/*
 * Tracks whether delete is held: onDown succeeds only once per press, and repeating stays allowed
 * until onUpOrCancel.
 */
package com.talvoro.ime.keyboard

class FullKeyboardDeleteRepeatState {
    var isPressed: Boolean = false
        private set

    fun onDown(): Boolean {
        if (isPressed) return false
        isPressed = true
        return true
    }

    fun shouldRepeat(): Boolean = isPressed

    fun onUpOrCancel() {
        isPressed = false
    }
}
