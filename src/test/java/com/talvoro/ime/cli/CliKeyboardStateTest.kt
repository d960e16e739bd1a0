/*
 * Tests the terminal keyboard's pure logic: classifying the focused editor from its package name
 * and input type, modifier keys that are one-shot or locked by timed double taps, and the rows
 * each page builds.
 */
package com.talvoro.ime.cli

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CliKeyboardStateTest {
    @Test
    fun editorClassification() {
        val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // A password field in the terminal package is TERMINAL_AMBIGUOUS, not CONFIRMED_SENSITIVE,
        // so the package outweighs the input type.
        assertEquals(CliEditorSecurity.TERMINAL_AMBIGUOUS, CliEditorPolicy.classify("com.termux", password))
        // All four password variations count as sensitive with no package, even with an extra
        // flag.
        listOf(password, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD,
        ).forEach { assertEquals(CliEditorSecurity.CONFIRMED_SENSITIVE, CliEditorPolicy.classify(null, it)) }
        // A variation counts only under its own class, so the text password variation under the
        // number class is REGULAR.
        listOf(InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        ).forEach { assertEquals(CliEditorSecurity.REGULAR, CliEditorPolicy.classify("com.example", it)) }
    }

    @Test
    fun modifiersAreOneShotOrLockedByADoubleTap() {
        val state = CliModifierState(doubleTapWindowMs = 450)
        state.tap(CliModifier.CONTROL, 1000)
        assertEquals(setOf(CliModifier.CONTROL), state.active)
        state.afterKey()
        assertTrue(state.active.isEmpty())
        state.tap(CliModifier.CONTROL, 1100)
        // 1550 − 1100 = 450 equals the window, so this second tap locks CONTROL: the window is
        // inclusive.
        state.tap(CliModifier.CONTROL, 1550)
        state.tap(CliModifier.ALT, 1600)
        // afterKey drops the one-shot ALT but keeps the locked CONTROL active.
        state.afterKey()
        assertEquals(setOf(CliModifier.CONTROL), state.locked)
        assertEquals(setOf(CliModifier.CONTROL), state.active)
        // Tapping a locked modifier releases it entirely.
        state.tap(CliModifier.CONTROL, 1700)
        assertTrue(state.active.isEmpty() && state.locked.isEmpty())
        state.tap(CliModifier.ALT, 2000)
        // 2451 − 2000 = 451 is past the window, so this tap turns ALT off instead of locking it.
        state.tap(CliModifier.ALT, 2451)
        assertTrue(state.active.isEmpty() && state.locked.isEmpty())
        state.tap(CliModifier.ALT, 3000)
        state.clear()
        assertTrue(state.active.isEmpty())
    }

    @Test
    fun keyboardRowsForEachPage() {
        // The letters page has five rows and its first row's weights sum to 9.25; the symbols page
        // starts with the same first row.
        val letters = CliKeyboardLayout.rows(CliKeyboardPage.LETTERS, uppercase = false)
        assertEquals(5, letters.size)
        assertEquals(9.25f, letters[0].sumOf { it.weight.toDouble() }.toFloat())
        assertEquals("qwertyuiop", letters[1].joinToString("") { it.label })
        assertEquals(CliKeyboardAction.Character("q"), letters[1][0].action)
        assertEquals(listOf(CliKeyboardAction.Shift, CliKeyboardAction.Backspace), letters[3].let { listOf(it.first().action, it.last().action) })
        assertEquals("删除", letters[3].last().accessibilityLabel)
        val upper = CliKeyboardLayout.rows(CliKeyboardPage.LETTERS, uppercase = true)
        // With uppercase on, both the label and the Character action carry the capital letter.
        assertEquals(CliKeyboardKey("Z", CliKeyboardAction.Character("Z")), upper[3][1])
        val symbols = CliKeyboardLayout.rows(CliKeyboardPage.SYMBOLS, uppercase = true)
        assertEquals(letters[0], symbols[0])
        assertEquals("1234567890", symbols[1].joinToString("") { it.label })
        assertEquals(CliKeyboardAction.SwitchPage, symbols[4][0].action)
        assertEquals(CliKeyboardAction.Enter, symbols[4].last().action)
    }
}
