/*
 * Turns a spoken command-line transcript into shell-style text and records each rewrite as a
 * correction. normalize runs a fixed pipeline. Quoted and backslash-escaped spans are swapped for
 * private-use placeholders, and spoken operators and spelled-out tokens are rewritten outside
 * them. Command case is lowered, a leading agent alias becomes its executable, and spacing is
 * tidied; only then are the placeholders restored. Every stage appends to one shared corrections
 * list, which is deduplicated at the end.
 */
package com.talvoro.ime.cli

object CliTranscriptNormalizer {
    fun normalize(
        raw: String,
        selectedAgent: AgentCli,
        intent: CliVoiceIntent,
        enabledAgents: Set<AgentCli> = AgentCliCatalog.defaultEnabledAgents,
    ): CliTranscriptResult {
        val original = raw.trim()
        if (
            original.isEmpty() ||
            original.contains('\uE000') ||
            original.contains('\uE001') ||
            intent == CliVoiceIntent.AGENT_PROMPT
        ) {
            return CliTranscriptResult(original, original, emptyList())
        }

        val corrections = mutableListOf<CliTranscriptCorrection>()
        // first is the text with placeholders, second the saved segments indexed by placeholder
        // number.
        val protectedLiteral = protectQuotedSegments(original, corrections)
        val outsideNormalized = normalizeOutsideQuotes(protectedLiteral.first, corrections)
        val agentNormalized = normalizeLeadingAgent(outsideNormalized, selectedAgent, enabledAgents)
        var cleaned = cleanSpacing(agentNormalized.first)
        // The agent correction is appended last, after operator, token and case corrections.
        if (agentNormalized.second != null) {
            corrections += agentNormalized.second!!
        }

        protectedLiteral.second.forEachIndexed { index, value ->
            cleaned = cleaned.replace(
                "\uE000$index\uE001",
                value,
            )
        }

        // distinct drops repeats; the opening and closing 双引号 both yield the same pair.
        return CliTranscriptResult(
            original = original,
            normalized = cleaned,
            corrections = corrections.distinct(),
        )
    }

    /**
     * pattern may capture the following word as group 2 for use in replacement. display is the
     * fixed label stored in a correction, whichever spoken form matched.
     */
    private data class SpokenReplacement(
        val pattern: Regex,
        val replacement: String,
        val display: String,
    )

    private fun protectQuotedSegments(
        input: String,
        corrections: MutableList<CliTranscriptCorrection>,
    ): Pair<String, List<String>> {
        val segments = mutableListOf<String>()
        val output = StringBuilder()
        var index = 0

        // Replaces a protected segment with a private-use placeholder that is restored later.
        fun saveSegment(value: String) {
            output.append("\uE000${segments.size}\uE001")
            segments += value
        }

        while (index < input.length) {
            val char = input[index]
            // Checked before quotes, so a backslash-quote pair is kept as an escape and never
            // opens a span.
            if (char == '\\' && index + 1 < input.length) {
                saveSegment(input.substring(index, index + 2))
                index += 2
                continue
            }

            // A spoken marker counts only if it begins exactly at the current index.
            val voiceOpen = quoteMarker.find(input, index)?.takeIf { it.range.first == index }
            if (char != '\'' && char != '"' && voiceOpen == null) {
                output.append(char)
                index += 1
                continue
            }

            // Markers containing 单 or single open a single-quoted span; any other marker opens a
            // double-quoted one.
            val openQuote = if (char == '\'' || char == '"') {
                char
            } else if (voiceOpen!!.value.contains("单") || voiceOpen.value.contains("single", ignoreCase = true)) {
                '\''
            } else {
                '"'
            }

            var cursor = if (char == '\'' || char == '"') index + 1 else voiceOpen!!.range.last + 1
            val start = cursor
            var closed = false
            while (cursor < input.length) {
                // Outside single quotes a backslash skips the next character, so an escaped quote
                // cannot close the span; inside single quotes backslashes are ordinary text.
                if (input[cursor] == '\\' && openQuote != '\'' && cursor + 1 < input.length) {
                    cursor += 2
                    continue
                }
                // A literal quote closes only on the same character and is saved verbatim with
                // both quotes. A spoken span ignores literal quotes and waits for a marker.
                if ((char == '\'' || char == '"') && input[cursor] != openQuote) {
                    cursor += 1
                    continue
                }
                if (char == '\'' || char == '"') {
                    cursor += 1
                    saveSegment(input.substring(index, cursor))
                    closed = true
                    break
                }

                val voiceClose = quoteMarker.find(input, cursor)?.takeIf { it.range.first == cursor }
                val closeQuote = voiceClose?.value?.let {
                    if (it.contains("单") || it.contains("single", ignoreCase = true)) '\'' else '"'
                }
                // Only a marker of the same kind closes a spoken span, so 单引号 inside a 双引号 span
                // stays as text.
                if (voiceClose == null || closeQuote != openQuote) {
                    cursor += 1
                    continue
                }

                // Spoken content is trimmed and wrapped in the real quote character.
                val content = input.substring(start, cursor).trim()
                saveSegment("$openQuote$content$openQuote")
                corrections += CliTranscriptCorrection(voiceOpen!!.value, openQuote.toString())
                corrections += CliTranscriptCorrection(voiceClose.value, openQuote.toString())
                cursor = voiceClose.range.last + 1
                closed = true
                break
            }

            // An unclosed literal quote protects the rest of the input verbatim. An unclosed
            // spoken quote becomes the opening quote plus the rest, with no closing quote. cursor
            // is then at the end, so the scan stops.
            if (!closed) {
                val tail = if (char == '\'' || char == '"') {
                    input.substring(index)
                } else {
                    openQuote + input.substring(start).trimStart()
                }
                saveSegment(tail)
            }
            index = cursor
        }

        return output.toString() to segments
    }

    private fun normalizeOutsideQuotes(
        input: String,
        corrections: MutableList<CliTranscriptCorrection>,
    ): String {
        var output = input
        // Each rule sees the previous rule's output, so 追加重定向 and double pipe must come before 重定向
        // and pipe.
        spokenReplacements.forEach { replacement ->
            if (replacement.pattern.containsMatchIn(output)) {
                val updated = replacement.pattern.replace(output, replacement.replacement)
                if (updated != output) {
                    // The correction pairs the display label with the replacement template, not
                    // with the matched words.
                    corrections += CliTranscriptCorrection(replacement.display, replacement.replacement)
                }
                output = updated
            }
        }
        output = collapseSpelledCommandTokens(output, corrections)
        return normalizeCommandCase(output, corrections)
    }

    /**
     * Collapses runs of single letters or digits into catalog command tokens, taking the longest
     * match at each position. A run whose first token is no head or subcommand is left as is, and
     * later letters that match nothing stay single.
     */
    private fun collapseSpelledCommandTokens(
        input: String,
        corrections: MutableList<CliTranscriptCorrection>,
    ): String = spelledTokenSequence.replace(input) { match ->
        if (!isCommandPosition(input, match.range.first)) {
            return@replace match.value
        }

        val characters = match.value
            .filter { it.isLetterOrDigit() }
            .map { it.toString() }
        if (characters.size < 2) {
            return@replace match.value
        }

        val output = mutableListOf<String>()
        var index = 0
        var collapsedAny = false
        while (index < characters.size) {
            var collapsed: String? = null
            var endExclusive = characters.size
            // Tries the longest span first and shrinks it; one-character spans are never looked
            // up.
            while (endExclusive >= index + 2) {
                val candidate = characters.subList(index, endExclusive).joinToString("").lowercase()
                if (candidate in AgentCliCatalog.canonicalCommandTokens) {
                    collapsed = candidate
                    break
                }
                endExclusive -= 1
            }

            if (collapsed == null || (index == 0 && !isKnownCommandStart(collapsed))) {
                if (index == 0) {
                    return@replace match.value
                }
                output += characters[index]
                index += 1
            } else {
                val display = characters.subList(index, endExclusive).joinToString(" ")
                output += collapsed
                corrections += CliTranscriptCorrection(display, collapsed)
                collapsedAny = true
                index = endExclusive
            }
        }
        // Collapsed runs are rejoined with single spaces; leftover single characters keep their
        // case.
        if (collapsedAny) output.joinToString(" ") else match.value
    }

    /**
     * Lowercases catalog heads at the start or after a separator, then the command after sudo,
     * nohup, command or time, then known subcommands after each head. Tokens outside the catalog
     * keep their case.
     */
    private fun normalizeCommandCase(
        input: String,
        corrections: MutableList<CliTranscriptCorrection>,
    ): String {
        var output = commandHead.replace(input) { match ->
            val raw = match.groupValues[3]
            val lowercase = raw.lowercase()
            // Separator and whitespace groups are re-emitted so only the word changes.
            if (lowercase in AgentCliCatalog.commandHeadTokens && raw != lowercase) {
                corrections += CliTranscriptCorrection(raw, lowercase)
                "${match.groupValues[1]}${match.groupValues[2]}$lowercase"
            } else {
                match.value
            }
        }

        output = wrappedCommand.replace(output) { match ->
            val raw = match.groupValues[2]
            val lowercase = raw.lowercase()
            if (lowercase in AgentCliCatalog.commandHeadTokens && raw != lowercase) {
                corrections += CliTranscriptCorrection(raw, lowercase)
                "${match.groupValues[1]}$lowercase"
            } else {
                match.value
            }
        }

        // The lookbehind keeps a head from matching as the tail of a longer word or path. dropLast
        // keeps the head and spacing as typed and swaps only the subcommand.
        AgentCliCatalog.canonicalSubcommandsByHead.forEach { (head, subcommands) ->
            val pattern = Regex(
                "(?i)(?<![a-z0-9_.-])${Regex.escape(head)}\\s+([a-z][a-z0-9-]*)",
            )
            output = pattern.replace(output) { match ->
                val raw = match.groupValues[1]
                val lowercase = raw.lowercase()
                if (lowercase in subcommands && raw != lowercase) {
                    corrections += CliTranscriptCorrection(raw, lowercase)
                    match.value.dropLast(raw.length) + lowercase
                } else {
                    match.value
                }
            }
        }

        return output
    }

    private fun isKnownCommandStart(token: String): Boolean =
        token in AgentCliCatalog.commandHeadTokens ||
            AgentCliCatalog.canonicalSubcommandsByHead.values.any { token in it }

    /**
     * Trailing whitespace is ignored, and endsWith('|') also covers ||.
     */
    private fun isCommandPosition(
        input: String,
        start: Int,
    ): Boolean {
        val prefix = input.substring(0, start).trimEnd()
        return prefix.isEmpty() ||
            prefix.endsWith('|') ||
            prefix.endsWith("&&") ||
            prefix.endsWith(';')
    }

    /**
     * Replaces the first matching alias at the very start with the agent executable. AUTO tries
     * each enabled selectable agent in order; any other choice tries only that agent, enabled or
     * not. The first agent and alias that match win.
     */
    private fun normalizeLeadingAgent(
        input: String,
        selectedAgent: AgentCli,
        enabledAgents: Set<AgentCli>,
    ): Pair<String, CliTranscriptCorrection?> {
        // Agent-name aliases are deliberately limited to the leading token. A phrase
        // such as `explain claude cli` inside a prompt must never be rewritten.
        val candidates = if (selectedAgent == AgentCli.AUTO) {
            AgentCli.selectable.filter { it in enabledAgents }
        } else {
            listOf(selectedAgent)
        }

        candidates.forEach { agent ->
            val pack = AgentCliCatalog.pack(agent) ?: return@forEach
            // Longer aliases go first so a shorter alias that is a leading word of another cannot
            // win; the executable itself is tried last.
            val aliases = (pack.correctionAliases.keys.sortedByDescending { it.length } + listOfNotNull(agent.executable))
            aliases.forEach { alias ->
                val pattern = Regex(
                    "^\\s*${Regex.escape(alias)}(?=\\s|$)",
                    RegexOption.IGNORE_CASE,
                )
                val match = pattern.find(input) ?: return@forEach
                val executable = agent.executable ?: return@forEach
                // The match includes leading whitespace, which is dropped. A heard alias equal to
                // the executable except for case is still replaced but not reported.
                val replaced = input.replaceRange(match.range, executable)
                val original = match.value.trim()
                return replaced to original
                    .takeIf { !it.equals(executable, ignoreCase = true) }
                    ?.let { CliTranscriptCorrection(it, executable) }
            }
        }

        return input to null
    }

    /**
     * Runs before placeholders are restored, so none of these rules reach quoted or escaped text.
     */
    private fun cleanSpacing(input: String): String {
        var output = input.trim()
        output = output.replace(Regex("\\s+"), " ")
        // Rejoin token-shaped fragments after "/" or "--" to fix CLI paths and spoken flags.
        output = output.replace(Regex("/\\s+([a-z])", RegexOption.IGNORE_CASE), "/$1")
        output = output.replace(Regex("--\\s+([a-z])", RegexOption.IGNORE_CASE), "--$1")
        // || is listed before | so it is padded as one operator: "a&&b|c" becomes "a && b | c". A
        // lone > is not padded.
        output = output.replace(Regex("\\s*(\\|\\||&&|>>|\\|)\\s*"), " $1 ")
        output = output.replace(Regex("\\s+([,;])"), "$1")
        return output.trim()
    }

    /**
     * English markers need word boundaries; the Chinese ones match anywhere.
     */
    private val quoteMarker =
        Regex("(?i)(双引号|\\bdouble quote\\b|单引号|\\bsingle quote\\b)")

    private val spokenReplacements = listOf(
        SpokenReplacement(Regex("(?i)(追加重定向|\\bappend redirect\\b)"), ">>", "追加重定向"),
        SpokenReplacement(
            Regex("(?i)(双横线|\\bdouble dash\\b)\\s*([a-z][a-z0-9_-]*)"),
            "--$2",
            "双横线",
        ),
        SpokenReplacement(
            Regex("(?i)(短横线|\\bsingle dash\\b|\\bdash\\b)\\s*([a-z0-9])\\b"),
            "-$2",
            "短横线",
        ),
        SpokenReplacement(Regex("(?i)(斜杠|\\bslash\\b)\\s*([a-z][a-z0-9-]*)"), "/$2", "斜杠"),
        SpokenReplacement(Regex("(?i)(双竖线|\\bdouble pipe\\b)"), "||", "双竖线"),
        SpokenReplacement(Regex("(?i)(双与|\\bdouble ampersand\\b)"), "&&", "双与"),
        SpokenReplacement(Regex("(?i)(管道|\\bpipe\\b)"), "|", "管道"),
        SpokenReplacement(Regex("(?i)(重定向|\\bredirect\\b)"), ">", "重定向"),
        SpokenReplacement(Regex("(?i)(艾特)\\s*"), "@", "艾特"),
    )

    // Keep spelled-out command tokens as a deliberately narrow command-position-only
    // recovery path. It must never normalize ordinary spaces in prompts or filenames.
    private val spelledTokenSequence = Regex(
        "(?i)(?<![a-z0-9])(?:[a-z0-9]\\s+)+[a-z0-9](?![a-z0-9])",
    )

    /**
     * Group 1 is the input start or a separator (|| before | so it stays whole), group 2 the
     * spacing, group 3 the command word.
     */
    private val commandHead = Regex(
        "(?i)(^|\\|\\||&&|[|;])(\\s*)([a-z][a-z0-9_.-]*)",
    )

    /**
     * Group 1 is the wrapper word with its spacing, group 2 the wrapped command.
     */
    private val wrappedCommand = Regex(
        "(?i)(\\b(?:sudo|nohup|command|time)\\s+)([a-z][a-z0-9_.-]*)",
    )
}
