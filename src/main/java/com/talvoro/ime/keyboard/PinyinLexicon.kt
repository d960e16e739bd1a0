/*
 * Turns typed pinyin into ranked candidate words from a lexicon of tab-separated lines. from()
 * merges those lines into a map from normalized pinyin to words, and the lexicon builds a
 * character trie over the keys. Each lookup normalizes the input while recording how many raw
 * characters each normalized character consumes. It then builds, for every prefix length, the best
 * segmentations of that prefix into lexicon keys. Exact matches, whole-input segmentations and
 * shorter-prefix segmentations are merged into one ordered list, each paired with the
 * raw-character count it covers, and query() returns one page of that list.
 */
package com.talvoro.ime.keyboard

import java.io.InputStream

class PinyinLexicon private constructor(
    private val entries: Map<String, List<String>>,
) : PinyinEngine {
    private val trie = Trie(entries)

    override fun query(rawPinyin: String, pageIndex: Int, pageSize: Int): PinyinResult {
        // Negative page arguments are clamped to zero, so a page size of zero always yields an
        // empty page while still reporting the total count.
        val safePageIndex = pageIndex.coerceAtLeast(0)
        val safePageSize = pageSize.coerceAtLeast(0)
        val normalized = normalizeWithOffsets(rawPinyin)
        val all = buildCandidates(normalized)
        // The product is computed in Long so large index and size values cannot wrap around; for
        // example, page 2 of size 5 starts at offset 10.
        val offset = safePageIndex.toLong() * safePageSize
        val pageCandidates = if (safePageSize == 0 || offset >= all.size || offset > Int.MAX_VALUE) {
            emptyList()
        } else {
            all.drop(offset.toInt()).take(safePageSize)
        }
        return PinyinResult(
            rawPinyin = rawPinyin,
            normalizedPinyin = normalized.value,
            candidates = pageCandidates,
            pageIndex = safePageIndex,
            pageSize = safePageSize,
            totalCandidateCount = all.size,
        )
    }

    /**
     * The set in buildCandidates removes only equal candidates, so the same text can appear again
     * with a different raw-character count; distinct() keeps its first, highest-placed occurrence.
     */
    fun candidates(rawPinyin: String, limit: Int = DEFAULT_LIMIT): List<String> {
        if (limit <= 0) return emptyList()
        return buildCandidates(normalizeWithOffsets(rawPinyin)).map { it.text }.distinct().take(limit)
    }

    /**
     * Insertion order sets the final ranking, and the set drops later repeats. Exact lexicon
     * matches come first. Then come up to 32 whole-input segmentations, but only when there is no
     * exact match. Next is the best segmentation of each shorter prefix, longest prefix first. The
     * remaining whole-input segmentations follow, and last come up to 7 further segmentations per
     * prefix.
     */
    private fun buildCandidates(input: NormalizedPinyin): List<PinyinCandidate> {
        if (input.value.isEmpty()) return emptyList()

        val candidates = LinkedHashSet<PinyinCandidate>()
        val sameSyllableMatches = entries[input.value].orEmpty()
        sameSyllableMatches.forEach { candidates.add(PinyinCandidate(it, input.rawCharsForPrefix(input.value.length))) }

        val variantsByEnd = buildCompositionVariants(input.value)
        // The last slot holds the segmentations that consume the entire normalized input.
        val fullVariants = variantsByEnd[input.value.length].ranked()

        if (sameSyllableMatches.isEmpty()) {
            fullVariants.take(PRIMARY_FULL_VARIANT_COUNT).forEach { variant ->
                if (variant.text.isNotEmpty()) {
                    candidates.add(PinyinCandidate(variant.text, input.rawCharsForPrefix(input.value.length)))
                }
            }
        }

        addPrefixCandidates(input, variantsByEnd, candidates, perPrefixLimit = 1)

        if (sameSyllableMatches.isEmpty()) {
            fullVariants.drop(PRIMARY_FULL_VARIANT_COUNT).forEach { variant ->
                if (variant.text.isNotEmpty()) {
                    candidates.add(PinyinCandidate(variant.text, input.rawCharsForPrefix(input.value.length)))
                }
            }
        }
        addPrefixCandidates(input, variantsByEnd, candidates, perPrefixLimit = SECONDARY_PREFIX_VARIANT_COUNT, skipFirst = true)
        return candidates.toList()
    }

    private fun addPrefixCandidates(
        input: NormalizedPinyin,
        variantsByEnd: Array<LinkedHashMap<String, Variant>>,
        candidates: LinkedHashSet<PinyinCandidate>,
        perPrefixLimit: Int,
        skipFirst: Boolean = false,
    ) {
        // A prefix that ends just before a separator is skipped because the separator step copies
        // its variants into the next slot, where they are offered with the separator counted.
        for (end in input.value.length - 1 downTo 1) {
            if (input.value[end] == PINYIN_SEPARATOR) continue
            // On the second pass the top variant is dropped because the first pass already added
            // it.
            variantsByEnd[end].ranked().drop(if (skipFirst) 1 else 0).take(perPrefixLimit).forEach { variant ->
                if (variant.text.isNotEmpty()) {
                    candidates.add(PinyinCandidate(variant.text, input.rawCharsForPrefix(end)))
                }
            }
        }
    }

    /**
     * Slot i collects the distinct texts formed by splitting value[0, i) into lexicon keys. Each
     * reachable start extends its best variants with every trie match from that position, adding
     * the word's index within its key to the rank. If "xian" and "xi" are both keys, the single
     * word for "xian" (1 segment) outranks "xi" followed by "an" (2 segments).
     */
    private fun buildCompositionVariants(value: String): Array<LinkedHashMap<String, Variant>> {
        val variants = Array(value.length + 1) { LinkedHashMap<String, Variant>() }
        // The empty seed at slot 0 gives matches that start at the beginning a base variant to
        // extend.
        variants[0][""] = Variant(text = "", segmentCount = 0, candidateRank = 0L)

        for (start in value.indices) {
            val currentVariants = variants[start].ranked()
            if (currentVariants.isEmpty()) continue

            // A separator consumes no segment; it carries the variants one position forward
            // unchanged.
            if (value[start] == PINYIN_SEPARATOR) {
                currentVariants.forEach { variant ->
                    variants[start + 1].putBetter(variant)
                }
                continue
            }

            trie.matches(value, start).forEach { match ->
                currentVariants.forEach { variant ->
                    match.candidates.forEachIndexed { index, word ->
                        variants[match.endExclusive].putBetter(
                            Variant(
                                text = variant.text + word,
                                segmentCount = variant.segmentCount + 1,
                                candidateRank = variant.candidateRank + index,
                            ),
                        )
                    }
                }
            }
        }

        return variants
    }

    /**
     * Only the best-ranked variant is kept for each text. Once a slot holds more than 512 texts,
     * it is rebuilt from the best 256.
     */
    private fun LinkedHashMap<String, Variant>.putBetter(candidate: Variant) {
        val previous = this[candidate.text]
        if (previous == null || VARIANT_COMPARATOR.compare(candidate, previous) < 0) {
            this[candidate.text] = candidate
        }
        if (size > VARIANT_TRIM_THRESHOLD) {
            val ranked = this.ranked()
            clear()
            ranked.forEach { this[it.text] = it }
        }
    }

    /**
     * Ranking prefers fewer segments, then the lower sum of word positions, and returns at most
     * 256 variants.
     */
    private fun Map<String, Variant>.ranked(): List<Variant> =
        values.sortedWith(VARIANT_COMPARATOR).take(MAX_VARIANTS_PER_PREFIX)

    private class Trie(entries: Map<String, List<String>>) {
        private val root = Node()

        init {
            entries.forEach { (pinyin, candidates) ->
                var node = root
                pinyin.forEach { char ->
                    node = node.children.getOrPut(char) { Node() }
                }
                node.candidates = candidates
            }
        }

        // Each node that carries candidates marks a key ending at index + 1. The list is reversed
        // so the longest match comes first.
        fun matches(value: String, start: Int): List<Match> {
            val result = mutableListOf<Match>()
            var node = root
            for (index in start until value.length) {
                node = node.children[value[index]] ?: break
                node.candidates?.let { result.add(Match(endExclusive = index + 1, candidates = it)) }
            }
            result.reverse()
            return result
        }

        private class Node {
            val children = LinkedHashMap<Char, Node>()
            var candidates: List<String>? = null
        }
    }

    private data class Match(val endExclusive: Int, val candidates: List<String>)

    private data class NormalizedPinyin(
        val value: String,
        val rawEndOffsets: IntArray,
        val rawLength: Int,
    ) {
        /**
         * Converts a normalized prefix length into the number of raw characters it covers. For raw
         * "Ni Hao", the normalized value is "nihao" with offsets 1,3,4,5,6, because the space
         * extends "i". A prefix of 2 therefore covers 3 raw characters, and the full length
         * returns rawLength.
         */
        fun rawCharsForPrefix(normalizedLength: Int): Int {
            if (normalizedLength <= 0) return 0
            if (normalizedLength >= value.length) return rawLength
            return rawEndOffsets[normalizedLength - 1]
        }
    }

    private data class Variant(val text: String, val segmentCount: Int, val candidateRank: Long)

    companion object {
        private const val DEFAULT_LIMIT = 12
        private const val MAX_VARIANTS_PER_PREFIX = 256
        private const val VARIANT_TRIM_THRESHOLD = 512
        private const val PRIMARY_FULL_VARIANT_COUNT = 32
        private const val SECONDARY_PREFIX_VARIANT_COUNT = 7
        private const val PINYIN_SEPARATOR = '\''
        private val VARIANT_COMPARATOR = compareBy<Variant> { it.segmentCount }.thenBy { it.candidateRank }

        fun from(input: InputStream): PinyinLexicon {
            val entries = LinkedHashMap<String, LinkedHashSet<String>>()
            // Each line: pinyin, a tab, then space-separated words.
            input.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val tabIndex = line.indexOf('\t')
                    // Lines with no tab, or with a tab at the very start, have no pinyin key.
                    if (tabIndex <= 0) return@forEach
                    val pinyin = normalize(line.substring(0, tabIndex))
                    // A tab as the last character means the line has no words.
                    if (pinyin.isEmpty() || tabIndex == line.lastIndex) return@forEach
                    val candidates = line.substring(tabIndex + 1)
                        .split(' ')
                        .filter { it.isNotBlank() }
                    if (candidates.isNotEmpty()) {
                        // Words for keys that normalize alike are merged in first-seen order, and
                        // duplicate words are dropped.
                        entries.getOrPut(pinyin) { LinkedHashSet() }.addAll(candidates)
                    }
                }
            }
            val immutableEntries = LinkedHashMap<String, List<String>>()
            entries.forEach { (pinyin, candidates) ->
                immutableEntries[pinyin] = candidates.toList()
            }
            return PinyinLexicon(immutableEntries)
        }

        internal fun normalize(value: String): String {
            return normalizeWithOffsets(value).value
        }

        /**
         * Letters are lowercased. Any of the four apostrophe forms becomes a single separator, and
         * a run of separators collapses into one. Separators and other characters before the first
         * letter are dropped. Any other character after the first letter is not copied but
         * stretches the raw end offset of the last kept character. The offsets array can be sized
         * to raw.length because each raw character adds at most one output character.
         */
        private fun normalizeWithOffsets(raw: String): NormalizedPinyin {
            val builder = StringBuilder(raw.length)
            val rawEndOffsets = IntArray(raw.length)
            raw.forEachIndexed { index, char ->
                val lower = char.lowercaseChar()
                when {
                    lower in 'a'..'z' -> {
                        builder.append(lower)
                        rawEndOffsets[builder.lastIndex] = index + 1
                    }
                    char.isPinyinSeparator() && builder.isNotEmpty() && builder.last() != PINYIN_SEPARATOR -> {
                        builder.append(PINYIN_SEPARATOR)
                        rawEndOffsets[builder.lastIndex] = index + 1
                    }
                    // A repeated separator adds nothing to the output, but it still extends the
                    // raw span of the separator already kept.
                    char.isPinyinSeparator() && builder.isNotEmpty() && builder.last() == PINYIN_SEPARATOR -> {
                        rawEndOffsets[builder.lastIndex] = index + 1
                    }
                    builder.isNotEmpty() -> {
                        rawEndOffsets[builder.lastIndex] = index + 1
                    }
                }
            }
            return NormalizedPinyin(
                value = builder.toString(),
                rawEndOffsets = rawEndOffsets.copyOf(builder.length),
                rawLength = raw.length,
            )
        }

        private fun Char.isPinyinSeparator(): Boolean =
            this == PINYIN_SEPARATOR || this == '‘' || this == '’' || this == 'ʼ'
    }
}
