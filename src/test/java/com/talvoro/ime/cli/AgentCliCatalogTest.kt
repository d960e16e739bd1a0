/*
 * Tests the agent CLI catalog: which agent a draft names, command suggestions, next-word
 * recognition phrases, fallbacks for stored preference strings, and hotword lists built for speech
 * recognition and held under a token budget. Hotword parsing and the token estimate from
 * HotwordCatalog are checked with them.
 */
package com.talvoro.ime.cli

import com.talvoro.ime.asr.HotwordCatalog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AgentCliCatalogTest {
    @Test
    fun infersAgentsAndSuggestsCommands() {
        // Inference ignores leading spaces and case, accepts the spelling Gork and a hyphenated
        // binary name, and gives AUTO for an unknown word such as codexx.
        assertEquals(AgentCli.GROK_BUILD, AgentCliCatalog.inferredAgent("  Gork build"))
        assertEquals(AgentCli.CURSOR, AgentCliCatalog.inferredAgent("cursor-agent"))
        assertEquals(AgentCli.AUTO, AgentCliCatalog.inferredAgent("codexx"))
        // An explicit agent wins over what the text names; only AUTO defers to inference.
        assertEquals(AgentCli.CODEX, AgentCliCatalog.effectiveAgent(AgentCli.CODEX, "claude -p"))
        assertEquals(AgentCli.CLAUDE_CODE, AgentCliCatalog.effectiveAgent(AgentCli.AUTO, "claude -p"))
        assertEquals(listOf("codex resume", "codex review"), AgentCliCatalog.suggestions(AgentCli.AUTO, "codex re"))
        assertEquals(emptyList<String>(), AgentCliCatalog.suggestions(AgentCli.CODEX, "codex del"))
        assertEquals(listOf("/review", "/resume"), AgentCliCatalog.suggestions(AgentCli.CLAUDE_CODE, "/re"))
        // limit caps the count in catalog order, and a limit of 0 gives an empty list rather than
        // failing.
        assertEquals(listOf("codex", "codex app"), AgentCliCatalog.suggestions(AgentCli.CODEX, "", limit = 2))
        assertEquals(emptyList<String>(), AgentCliCatalog.suggestions(AgentCli.CODEX, "", limit = 0))
    }

    @Test
    fun contextualPhrasesAndNormalizerTokensAreWholeCommandWords() {
        // With a trailing space the next word is expected, so the phrases are whole subcommand
        // words, never one-letter or slash commands.
        val next = AgentCliCatalog.contextualRecognitionPhrases(AgentCli.CODEX, "codex ")
        assertTrue(next.containsAll(listOf("exec", "resume", "review", "permissions")))
        assertTrue(next.none { it.length == 1 || it.startsWith("/") })
        // Subcommands that match the partial word come first, then the agent's display name.
        assertEquals(listOf("resume", "review", "Codex"), AgentCliCatalog.contextualRecognitionPhrases(AgentCli.AUTO, "codex re").take(3))
        assertEquals(listOf("marketplace", "Codex"), AgentCliCatalog.contextualRecognitionPhrases(AgentCli.CODEX, "codex plugin").take(2))
        assertEquals(emptyList<String>(), AgentCliCatalog.contextualRecognitionPhrases(AgentCli.AUTO, "ls"))
        assertTrue(AgentCliCatalog.canonicalCommandTokens.containsAll(listOf("codex", "exec", "setup-token", "rmdir")))
        assertTrue(AgentCliCatalog.commandHeadTokens.containsAll(listOf("codex", "agent", "uniq", "python3")))
        // docker is not a command head here, yet it still lists compose among its subcommands.
        assertTrue("docker" !in AgentCliCatalog.commandHeadTokens && "help" !in AgentCliCatalog.commandHeadTokens)
        assertTrue(AgentCliCatalog.canonicalSubcommandsByHead.getValue("codex").containsAll(listOf("exec", "plugin")))
        assertTrue(AgentCliCatalog.canonicalSubcommandsByHead.getValue("docker").contains("compose"))
    }

    @Test
    fun storedChoicesFallBack() {
        // Every value round-trips through its preferenceValue; unknown or null text falls back to
        // AUTO, and an unknown intent string falls back to COMMAND.
        AgentCli.entries.forEach { assertEquals(it, AgentCli.fromPreference(it.preferenceValue)) }
        assertEquals(AgentCli.AUTO, AgentCli.fromPreference("claude"))
        assertEquals(AgentCli.AUTO, AgentCli.fromPreference(null))
        assertEquals(CliVoiceIntent.AGENT_PROMPT, CliVoiceIntent.fromPreference("agent-prompt"))
        assertEquals(CliVoiceIntent.COMMAND, CliVoiceIntent.fromPreference("prompt"))
    }

    @Test
    fun hotwordsAreOrderedDeduplicatedAndWithinBudget() {
        // The first ten entries are the display name, a run of subcommands, the priority term,
        // then the custom terms with their casing kept as typed. The next check proves that no two
        // entries differ only in case.
        val hotwords = CliHotwordResolver.resolve(AgentCli.AUTO, "codex ", customRaw = "Kubectl\nEXEC", priorityRaw = "terraform")
        assertEquals(listOf("Codex", "app", "apply", "archive", "completion", "delete", "doctor", "terraform", "Kubectl", "EXEC"),
            hotwords.take(10))
        assertEquals(hotwords.size, hotwords.distinctBy(String::lowercase).size)
        assertTrue(hotwords.sumOf(HotwordCatalog::estimateTokens) <= CliHotwordResolver.DEFAULT_TOKEN_BUDGET)

        // A selected agent that is not enabled falls back to the enabled agents' primary phrases.
        val fallback = CliHotwordResolver.resolve(AgentCli.CODEX, "codex ", setOf(AgentCli.CLAUDE_CODE))
        assertEquals("Claude", fallback.first())
        assertTrue("Codex" !in fallback && "exec" !in fallback)
        // A term past the budget is skipped and a later, cheaper one still taken.
        assertEquals(listOf("ls"), CliHotwordResolver.resolve(AgentCli.AUTO, "", emptySet(), "kubernetes-operator\nls", estimatedTokenBudget = 2))
        // A budget of 0 is refused with IllegalArgumentException.
        assertTrue(runCatching { CliHotwordResolver.resolve(AgentCli.AUTO, "", estimatedTokenBudget = 0) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun hotwordTextParsesAndRoundTrips() {
        // ASCII and full-width commas both split terms, blank pieces vanish, and the repeated
        // kubectl is kept once.
        val terms = HotwordCatalog.parse(" kubectl, 拼音，terraform\n\n kubectl \r\n  ,\nnpm run")
        assertEquals(listOf("kubectl", "拼音", "terraform", "npm run"), terms)
        assertEquals(terms, HotwordCatalog.parse(HotwordCatalog.toEditorText(terms)))
        // exec is 1 + 1; 拼音 is 1 + 2 wide characters; npm run dev is 1 plus 1 for each word;
        // sandbox is 1 + (7 + 3) / 4 = 3.
        assertEquals(listOf(2, 3, 4, 3), listOf("exec", "拼音", "npm run dev", "sandbox").map(HotwordCatalog::estimateTokens))
    }
}
