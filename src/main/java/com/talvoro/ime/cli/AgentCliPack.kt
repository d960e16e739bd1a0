/*
 * Groups one agent's recognition phrases, correction aliases and commands.
 */
package com.talvoro.ime.cli

data class AgentCliPack(
    val agent: AgentCli,
    val recognitionPhrases: List<String>,
    val correctionAliases: Map<String, String>,
    val commands: List<AgentCommand>
)
