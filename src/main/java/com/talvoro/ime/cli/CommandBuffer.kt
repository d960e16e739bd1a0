/*
 * Holds an editable command draft with a UTF-16 cursor, changed by typing, dictation, suggestions,
 * backspace and cursor moves. Text only enters through insert or setText, which return false and
 * leave the buffer as it was on ISO control characters or on going over the code-point limit.
 * freeze() turns every edit and cursor move into a no-op until unlock().
 */
package com.talvoro.ime.cli

/**
 * The limit counts code points, so a surrogate-pair emoji uses one unit, not two.
 */
class CommandBuffer(private val maximumCodePoints: Int = DEFAULT_MAX_CODE_POINTS) {
    private val value = StringBuilder()
    var cursor = 0
        private set
    private var frozen = false
    val text: String get() = value.toString()
    val isEmpty: Boolean get() = value.isEmpty()

    fun freeze() { frozen = true }
    fun unlock() { frozen = false }

    fun snapshot(): CommandBufferSnapshot = CommandBufferSnapshot(text, cursor)

    fun restore(snapshot: CommandBufferSnapshot): Boolean = setText(
        text = snapshot.text,
        cursor = snapshot.cursor,
    )

    fun clear() {
        if (frozen) return
        value.clear()
        cursor = 0
    }

    fun setText(text: String, cursor: Int = text.length): Boolean {
        if (frozen || text.any { it.isISOControl() }) return false
        if (text.codePointCount(0, text.length) > maximumCodePoints) return false
        value.clear()
        value.append(text)
        // Clamping and then safeCursor keep the cursor off the middle of a surrogate pair: in "a😀"
        // (length 3), cursor 2 becomes 1.
        this.cursor = cursor.coerceIn(0, value.length).safeCursor()
        return true
    }

    fun insert(text: String): Boolean {
        if (frozen) return false
        if (text.isEmpty()) return true
        if (text.any { it.isISOControl() }) return false
        // Counts the code points of the current draft plus the addition, so 4095 existing plus a
        // two-code-point text fails at the default limit.
        if (value.codePointCount(0, value.length) + text.codePointCount(0, text.length) > maximumCodePoints) {
            return false
        }
        value.insert(cursor, text)
        cursor += text.length
        return true
    }

    /**
     * Inserts dictated content at the active cursor, adding a single leading space only
     * when the previous character is non-whitespace and the dictated text doesn't start
     * with closing punctuation or a separator.
     */
    fun appendRecognized(text: String): Boolean {
        val normalized = normalizeRecognized(text)
        // Dictation that trims to nothing is a no-op reported as success.
        if (normalized.isEmpty()) return true
        return insert(recognizedInsertion(normalized))
    }

    /**
     * Replaces the whole draft when the suggestion extends it, otherwise only the
     * token before the cursor.
     */
    fun replaceWithSuggestion(suggestion: String): Boolean {
        if (frozen) return false
        val normalizedSuggestion = suggestion.trim()
        if (normalizedSuggestion.isEmpty()) return false
        val currentPrefix = text.trimStart()
        // Case-insensitive prefix test: draft "git st" with "git status" replaces everything,
        // while "ls | gr" with "grep" keeps "ls | " and gives "ls | grep" with the cursor at 9.
        if (
            currentPrefix.isNotEmpty() &&
            !normalizedSuggestion.lowercase().startsWith(currentPrefix.lowercase())
        ) {
            val tokenStart = tokenStartBeforeCursor()
            val updated = value.substring(0, tokenStart) + normalizedSuggestion + value.substring(cursor)
            return setText(updated, tokenStart + normalizedSuggestion.length)
        }
        // Also reached when the draft is blank, so the suggestion becomes the whole draft.
        return setText(normalizedSuggestion)
    }

    fun backspace(): Boolean {
        if (frozen || cursor <= 0) return false
        // Stepping back one code point deletes both halves of a surrogate pair together.
        val previous = Character.offsetByCodePoints(text, cursor, -1)
        value.delete(previous, cursor)
        cursor = previous
        return true
    }

    fun moveLeft(): Boolean {
        if (frozen || cursor <= 0) return false
        cursor = Character.offsetByCodePoints(text, cursor, -1)
        return true
    }

    fun moveRight(): Boolean {
        if (frozen || cursor >= value.length) return false
        cursor = Character.offsetByCodePoints(text, cursor, 1)
        return true
    }

    fun moveToStart() { if (!frozen) cursor = 0 }
    fun moveToEnd() { if (!frozen) cursor = value.length }

    /**
     * Read-only rendering with the caret string spliced in at the cursor; it ignores the frozen
     * flag.
     */
    fun displayText(caret: String = "▌"): String =
        value.substring(0, cursor) + caret + value.substring(cursor)

    fun displayTextWithRecognized(recognized: String, caret: String = "▌"): String {
        val normalized = normalizeRecognized(recognized)
        if (normalized.isEmpty()) return displayText(caret)
        return value.substring(0, cursor) +
            recognizedInsertion(normalized) +
            caret +
            value.substring(cursor)
    }

    private fun recognizedInsertion(normalized: String): String {
        // A space is only added after a non-whitespace character: "ls" plus "-la" gives "ls -la",
        // but "ls" plus ";" gives "ls;".
        val prefix = if (cursor > 0 && !value[cursor - 1].isWhitespace()) {
            val firstRecognized = normalized.firstOrNull()
            if (firstRecognized != null && firstRecognized !in ")]}.,;|&") " " else ""
        } else {
            ""
        }
        return prefix + normalized
    }

    private fun normalizeRecognized(text: String): String =
        text.map { if (it.isISOControl()) ' ' else it }.joinToString("").trim()

    /**
     * Walks left one code point at a time and stops just past whitespace or a TOKEN_BOUNDARIES
     * character, returning where the token begins.
     */
    private fun tokenStartBeforeCursor(): Int {
        var index = cursor
        while (index > 0) {
            val previous = Character.offsetByCodePoints(text, index, -1)
            val codePoint = Character.codePointAt(text, previous)
            if (Character.isWhitespace(codePoint) || codePoint.toChar() in TOKEN_BOUNDARIES) {
                break
            }
            index = previous
        }
        return index
    }

    /**
     * Moves an index that sits between a high and a low surrogate back one, onto the start of the
     * pair.
     */
    private fun Int.safeCursor(): Int =
        if (this in 1 until value.length && value[this - 1].isHighSurrogate() && value[this].isLowSurrogate()) {
            this - 1
        } else {
            this
        }

    companion object {
        const val DEFAULT_MAX_CODE_POINTS = 4096
        private val TOKEN_BOUNDARIES = setOf('|', '&', ';', '(', ')', '<', '>')
    }
}
