/*
 * Lists the commands a keyboard key can send. Character carries the text to insert, and each
 * object names one key or control: arrows, modifiers, Shift, SwitchPage or ToggleInteractive.
 * Because the interface is sealed, a when over it can be exhaustive.
 */
package com.talvoro.ime.cli

sealed interface CliKeyboardAction {
    data class Character(val value: String) : CliKeyboardAction
    data object Backspace : CliKeyboardAction
    data object Enter : CliKeyboardAction
    data object Space : CliKeyboardAction
    data object Escape : CliKeyboardAction
    data object Tab : CliKeyboardAction
    data object Control : CliKeyboardAction
    data object Alt : CliKeyboardAction
    data object MoveUp : CliKeyboardAction
    data object MoveDown : CliKeyboardAction
    data object MoveLeft : CliKeyboardAction
    data object MoveRight : CliKeyboardAction
    data object Shift : CliKeyboardAction
    data object SwitchPage : CliKeyboardAction
    data object ToggleInteractive : CliKeyboardAction
}
