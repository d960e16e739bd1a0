/*
 * Describes the editor action key with its visible label, its spoken label and the key action it
 * fires.
 */
package com.talvoro.ime.keyboard

data class FullKeyboardEditorAction(
    val label: String,
    val actionId: Int?,
    val accessibilityLabel: String = label,
) {
    init {
        require(label.isNotEmpty()) { "label must not be empty" }
        require(accessibilityLabel.isNotEmpty()) { "accessibilityLabel must not be empty" }
    }

    /**
     * A null actionId falls back to plain Enter; any other id becomes PerformEditorAction with
     * that id.
     */
    val keyAction: FullKeyboardAction
        get() = actionId?.let(FullKeyboardAction::PerformEditorAction) ?: FullKeyboardAction.Enter

    companion object {
        val ENTER = FullKeyboardEditorAction(
            label = "\u21b5",
            actionId = null,
            accessibilityLabel = "回车",
        )
    }
}
