package com.talvoro.ime.asr

object HotwordCatalog {
    private val SEPARATORS = Regex("[\\r\\n,，]+")
    private val WHITESPACE = Regex("\\s+")

    /**
     * Splits the user's text at line breaks and commas; terms are trimmed, and blank and repeated
     * ones are dropped, keeping first-seen order.
     */
    fun parse(raw: String): List<String> =
        raw.split(SEPARATORS).map(String::trim).filter(NonEmptyStringPredicate).distinct()

    /**
     * One token for the term itself, then one a character outside ASCII and one for every four
     * ASCII characters of each word: "exec" costs 2.
     */
    fun estimateTokens(term: String): Int =
        1 + term.trim().split(WHITESPACE).filter(NonEmptyStringPredicate).sumOf { word ->
            val wide = word.count { it.code > 0x7F }
            wide + (word.length - wide + 3) / 4
        }

    /** One term a line, so that parse gives the same terms back. */
    fun toEditorText(terms: List<String>): String = terms.joinToString("\n")
}
