/*
 * Builds the ordered recognition hotword list for CLI input. It settles on one effective agent, or
 * AUTO, and concatenates terms from agent packs, priority and custom user text, shell syntax,
 * Linux commands and common phrases in a fixed priority order. It then trims and dedupes that list
 * case-insensitively and greedily fits terms into an estimated token budget, so the output keeps
 * priority order.
 */
package com.talvoro.ime.cli

import com.talvoro.ime.asr.HotwordCatalog
import java.util.HashSet
import java.util.Locale

object CliHotwordResolver {
    const val DEFAULT_TOKEN_BUDGET = 80

    fun resolve(
        selectedAgent: AgentCli,
        draftPrefix: String,
        enabledAgents: Set<AgentCli> = AgentCliCatalog.defaultEnabledAgents,
        customRaw: String = "",
        priorityRaw: String = "",
        estimatedTokenBudget: Int = DEFAULT_TOKEN_BUDGET
    ): List<String> {
        // A zero or negative budget throws IllegalArgumentException.
        require(estimatedTokenBudget > 0) { "estimatedTokenBudget must be positive" }
        // An agent not in enabledAgents is downgraded to AUTO, e.g. effective CODEX with only
        // CLAUDE_CODE enabled gives AUTO.
        val agent = AgentCliCatalog.effectiveAgent(selectedAgent, draftPrefix).takeIf {
            it == AgentCli.AUTO || it in enabledAgents
        } ?: AgentCli.AUTO
        val contextual = if (agent == AgentCli.AUTO) {
            emptyList()
        } else {
            AgentCliCatalog.contextualRecognitionPhrases(agent, draftPrefix)
        }
        val mandatory = if (agent == AgentCli.AUTO) {
            // Under AUTO, each enabled agent contributes only its first pack phrase.
            enabledAgents.mapNotNull { AgentCliCatalog.pack(it)?.recognitionPhrases?.firstOrNull() }
        } else {
            // filterNotNull drops a missing pack phrase or a null executable; only the first 6
            // contextual phrases are mandatory, the rest come later.
            listOf(
                AgentCliCatalog.pack(agent)?.recognitionPhrases?.firstOrNull(),
                agent.executable
            ).filterNotNull() + contextual.take(MANDATORY_ACTIVE_PACK_TERMS)
        }
        // Terms in priority order; earlier ones win when the token budget runs out.
        val ordered = mandatory +
            HotwordCatalog.parse(priorityRaw) +
            HotwordCatalog.parse(customRaw) +
            AgentCliCatalog.spokenShellSyntaxRecognitionPhrases.take(PRIORITY_SYNTAX_TERMS) +
            AgentCliCatalog.linuxCommandRecognitionPhrases +
            contextual.drop(MANDATORY_ACTIVE_PACK_TERMS) +
            AgentCliCatalog.commonRecognitionPhrases +
            AgentCliCatalog.spokenShellSyntaxRecognitionPhrases.drop(PRIORITY_SYNTAX_TERMS) +
            enabledAgents.flatMap {
                // Up to two phrases per enabled agent, placed last, so they are the first dropped
                // when the budget is short.
                AgentCliCatalog.pack(it)?.recognitionPhrases?.take(2).orEmpty()
            }

        // Case-insensitive dedupe; terms that no longer fit the remaining budget are skipped.
        val seen = HashSet<String>()
        val result = mutableListOf<String>()
        var remaining = estimatedTokenBudget
        for (term in ordered) {
            val cleaned = term.trim()
            // The first spelling seen is kept; later case variants are skipped even if that first
            // one did not fit the budget.
            if (cleaned.isEmpty() || !seen.add(cleaned.lowercase(Locale.ROOT))) continue
            val cost = HotwordCatalog.estimateTokens(cleaned)
            // Greedy fit: with 3 tokens left, a 5-token term is skipped, but a following 2-token
            // term is still added, leaving 1.
            if (cost <= remaining) {
                result += cleaned
                remaining -= cost
            }
        }
        return result
    }

    private const val MANDATORY_ACTIVE_PACK_TERMS = 6
    private const val PRIORITY_SYNTAX_TERMS = 4
}
