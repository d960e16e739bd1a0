package com.talvoro.ime.cli

/**
 * One catalog command: its canonical text, where it is typed, its risk, and whether it is offered
 * as a suggestion.
 */
data class AgentCommand(
    val canonical: String,
    val surface: AgentCommandSurface,
    val risk: AgentCommandRisk,
    val suggestByDefault: Boolean,
)
