package com.talvoro.ime.keyboard

/**
 * What a full-keyboard key does when pressed.
 */
sealed interface FullKeyboardAction {
    data object Enter : FullKeyboardAction
    data class PerformEditorAction(val actionId: Int) : FullKeyboardAction
}
