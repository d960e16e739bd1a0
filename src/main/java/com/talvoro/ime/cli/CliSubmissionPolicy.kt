package com.talvoro.ime.cli

object CliSubmissionPolicy {
    /**
     * A draft with a known hazard is only sent when [riskConfirmationArmed] is true;
     * otherwise the caller is asked to confirm the risk first.
     */
    fun decide(
        draft: String,
        awaitingExecution: Boolean,
        riskConfirmationArmed: Boolean,
        assessment: CommandRiskAssessment?,
    ): CliSubmissionDecision {
        // A pending command takes priority, so Enter is sent even when the draft is blank.
        if (awaitingExecution) return CliSubmissionDecision.SendEnter
        if (draft.isBlank()) return CliSubmissionDecision.EmptyDraft
        // Throws if a non-blank draft arrives without an assessment.
        val risk = requireNotNull(assessment) { "assessment is required for a non-empty draft" }
        if (risk.level != CommandRiskLevel.NO_KNOWN_HAZARD && !riskConfirmationArmed) {
            return CliSubmissionDecision.ConfirmRisk(risk)
        }
        return CliSubmissionDecision.SendDraft(risk)
    }
}
