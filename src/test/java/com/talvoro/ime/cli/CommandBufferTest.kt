/*
 * Tests the command draft buffer: insertion, previews and appends of recognized text, replacement
 * by a suggestion, a cursor counted in UTF-16 units that steps over whole code points, a
 * code-point limit, refusal of control characters, and freeze, snapshot and restore.
 */
package com.talvoro.ime.cli

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandBufferTest {
    @Test
    fun draftsWithDictationSuggestionsAndCaret() {
        val buffer = CommandBuffer()
        assertTrue(buffer.insert("ls"))
        // The preview adds the recognized text after a space and shows ▌ at the cursor, leaving
        // text unchanged.
        assertEquals("ls -la▌", buffer.displayTextWithRecognized("-la"))
        assertEquals("ls", buffer.text)
        // The trailing newline is dropped, and the following ; joins with no space.
        assertTrue(buffer.appendRecognized("-la\n"))
        assertTrue(buffer.appendRecognized(";"))
        assertEquals("ls -la;▌", buffer.displayText())
        buffer.moveToStart()
        assertEquals("▌ls -la;", buffer.displayText())
        // At the start, the trimmed recognized text is shown before the cursor with no space after
        // it.
        assertEquals("sudo▌ls -la;", buffer.displayTextWithRecognized(" sudo "))

        buffer.setText("git st")
        assertTrue(buffer.replaceWithSuggestion("status"))
        assertEquals("git status", buffer.text)
        buffer.setText("cat a | gr")
        assertTrue(buffer.replaceWithSuggestion("grep"))
        assertEquals("cat a | grep", buffer.text)
        // This padded suggestion replaces the whole draft, trimmed; a blank suggestion is refused.
        assertTrue(buffer.replaceWithSuggestion("  CAT A | grep -n "))
        assertEquals("CAT A | grep -n", buffer.text)
        assertFalse(buffer.replaceWithSuggestion(" "))
    }

    @Test
    fun cursorAndBackspaceStepWholeCodePoints() {
        val buffer = CommandBuffer()
        buffer.insert("a😀b")
        assertTrue(buffer.moveLeft())
        assertTrue(buffer.moveLeft())
        // The emoji is two UTF-16 units, so from 4 one moveLeft lands on 3 and the next on 1.
        assertEquals(1, buffer.cursor)
        assertTrue(buffer.moveRight())
        assertEquals(3, buffer.cursor)
        assertTrue(buffer.backspace())
        assertEquals("ab", buffer.text)
        // A cursor of 2 would split the surrogate pair, so it is moved back to 1.
        assertTrue(buffer.setText("a😀", cursor = 2))
        assertEquals(1, buffer.cursor)
        buffer.moveToStart()
        assertFalse(buffer.backspace() || buffer.moveLeft())
        buffer.moveToEnd()
        assertFalse(buffer.moveRight())
    }

    @Test
    fun limitsControlCharactersFreezeAndRestore() {
        // The limit counts code points: two emoji use 2 of 3, ab would make 4 and is refused
        // whole, and c fits.
        val buffer = CommandBuffer(maximumCodePoints = 3)
        assertTrue(buffer.insert("😀😀"))
        assertFalse(buffer.insert("ab"))
        assertTrue(buffer.insert("c"))
        assertFalse(buffer.setText("abcd"))
        assertFalse(buffer.insert("\t") || buffer.setText("a\nb"))
        assertEquals("😀😀c", buffer.text)

        val snapshot = buffer.snapshot()
        buffer.freeze()
        // While frozen, edits, restore and even clear are ignored until unlock.
        assertFalse(buffer.insert("x") || buffer.backspace() || buffer.restore(snapshot))
        buffer.clear()
        assertEquals("😀😀c", buffer.text)
        buffer.unlock()
        buffer.clear()
        assertTrue(buffer.isEmpty)
        assertTrue(buffer.restore(snapshot))
        // The snapshot cursor 5 is the UTF-16 length: 2 units for each emoji plus 1 for c.
        assertEquals(CommandBufferSnapshot("😀😀c", 5), buffer.snapshot())
    }
}
