package com.talvoro.ime.cli

/**
 * A best-effort advisory classification based on known patterns.
 *
 * [CommandRiskLevel.NO_KNOWN_HAZARD] only means that no known pattern matched;
 * it does not prove that a command is safe.
 */
data class CommandRiskAssessment(
    val level: CommandRiskLevel,
    val reasons: List<String>
)
