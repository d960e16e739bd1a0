package com.talvoro.ime.cli

/**
 * Declaration order is not a severity ranking; UNKNOWN is declared last but decided first.
 */
enum class CommandRiskLevel {
    /** No [CommandRiskClassifier] rule matched. This is not a safety proof. */
    NO_KNOWN_HAZARD,

    /** Execution, privilege, or approval-bypass behavior was found. */
    REVIEW_REQUIRED,

    /** Destructive, credential-exposing, or explicit security-boundary bypass behavior was found. */
    HIGH_RISK,

    /** The command was empty or could not be parsed. */
    UNKNOWN
}
