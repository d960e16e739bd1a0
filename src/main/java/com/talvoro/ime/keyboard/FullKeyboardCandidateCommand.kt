/*
 * Inputs to FullKeyboardCandidateState.reduce: toggle expansion, or step one page back or forward.
 */
package com.talvoro.ime.keyboard

sealed interface FullKeyboardCandidateCommand {
    data class SetExpanded(val expanded: Boolean) : FullKeyboardCandidateCommand
    data object PreviousPage : FullKeyboardCandidateCommand
    data object NextPage : FullKeyboardCandidateCommand
}
