/*
 * Results of CliSubmissionPolicy.decide: press Enter, report an empty draft, ask to confirm a
 * risky draft, or send it.
 */
package com.talvoro.ime.cli

sealed interface CliSubmissionDecision {
    data object SendEnter : CliSubmissionDecision
    data object EmptyDraft : CliSubmissionDecision
    data class ConfirmRisk(val assessment: CommandRiskAssessment) : CliSubmissionDecision
    data class SendDraft(val assessment: CommandRiskAssessment) : CliSubmissionDecision
}
