/*
 * Builds the key grid for a page, and rows always puts the shared control row first, then four
 * rows from the letter or symbol page. Each key pairs a label with the action it sends. Letter
 * keys send their own text, so the uppercase flag changes both. Every call builds new lists.
 */
package com.talvoro.ime.cli

object CliKeyboardLayout {
    fun rows(page: CliKeyboardPage, uppercase: Boolean): List<List<CliKeyboardKey>> {
        // The when covers both enum values, so a new page needs a new branch here. Every result
        // has five rows.
        return listOf(controlRow()) + when (page) {
            CliKeyboardPage.LETTERS -> letterRows(uppercase)
            CliKeyboardPage.SYMBOLS -> symbolRows()
        }
    }

    /**
     * These nine keys are the same on both pages. Only the toggle key is wider than the default
     * weight of 1.
     */
    private fun controlRow(): List<CliKeyboardKey> = listOf(
        CliKeyboardKey("Esc", CliKeyboardAction.Escape, accessibilityLabel = "Escape"),
        CliKeyboardKey("Tab", CliKeyboardAction.Tab),
        CliKeyboardKey("Ctrl", CliKeyboardAction.Control, accessibilityLabel = "Control"),
        CliKeyboardKey("Alt", CliKeyboardAction.Alt),
        CliKeyboardKey("直发", CliKeyboardAction.ToggleInteractive, weight = 1.25f, accessibilityLabel = "切换交互直发"),
        CliKeyboardKey("←", CliKeyboardAction.MoveLeft, accessibilityLabel = "向左"),
        CliKeyboardKey("↓", CliKeyboardAction.MoveDown, accessibilityLabel = "向下"),
        CliKeyboardKey("↑", CliKeyboardAction.MoveUp, accessibilityLabel = "向上"),
        CliKeyboardKey("→", CliKeyboardAction.MoveRight, accessibilityLabel = "向右")
    )

    private fun letterRows(uppercase: Boolean): List<List<CliKeyboardKey>> {
        fun letters(letters: String): List<CliKeyboardKey> = letters.map { letter ->
            val value = if (uppercase) letter.uppercaseChar().toString() else letter.toString()
            CliKeyboardKey(value, CliKeyboardAction.Character(value))
        }
        return listOf(
            letters("qwertyuiop"),
            letters("asdfghjkl"),
            listOf(CliKeyboardKey("⇧", CliKeyboardAction.Shift, weight = 1.25f, accessibilityLabel = "切换大小写")) +
                letters("zxcvbnm") +
                CliKeyboardKey("⌫", CliKeyboardAction.Backspace, weight = 1.25f, accessibilityLabel = "删除"),
            listOf(
                CliKeyboardKey("123", CliKeyboardAction.SwitchPage, weight = 1.2f, accessibilityLabel = "数字和符号"),
                CliKeyboardKey("/", CliKeyboardAction.Character("/")),
                CliKeyboardKey("-", CliKeyboardAction.Character("-")),
                CliKeyboardKey("_", CliKeyboardAction.Character("_")),
                CliKeyboardKey("空格", CliKeyboardAction.Space, weight = 2.5f),
                CliKeyboardKey(".", CliKeyboardAction.Character(".")),
                CliKeyboardKey("↵", CliKeyboardAction.Enter, weight = 1.3f, accessibilityLabel = "送入或执行")
            )
        )
    }

    private fun symbolRows(): List<List<CliKeyboardKey>> {
        // Each string is both the label and the sent text, so a string with several characters
        // would send all of them at once.
        fun symbols(vararg symbols: String): List<CliKeyboardKey> =
            symbols.map { CliKeyboardKey(it, CliKeyboardAction.Character(it)) }
        return listOf(
            symbols("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
            symbols("@", "#", "$", "%", "^", "&", "*", "(", ")"),
            symbols("`", "~", "\\", "|", "=", "+", "[", "]", "{", "}") +
                CliKeyboardKey("⌫", CliKeyboardAction.Backspace, weight = 1.3f, accessibilityLabel = "删除"),
            listOf(CliKeyboardKey("ABC", CliKeyboardAction.SwitchPage, weight = 1.2f, accessibilityLabel = "字母键盘")) +
                symbols("'", "\"", ":", ";") +
                listOf(CliKeyboardKey("空格", CliKeyboardAction.Space, weight = 2.2f)) +
                symbols("<", ">") +
                CliKeyboardKey("↵", CliKeyboardAction.Enter, weight = 1.3f, accessibilityLabel = "送入或执行")
        )
    }
}
