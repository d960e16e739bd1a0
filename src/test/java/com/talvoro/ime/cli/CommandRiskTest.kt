/*
 * Tests the command risk classifier and the submission policy built on it. The classifier lexes
 * the command, so it sees split and long flags, env and sudo prefixes and chained commands, while
 * quoted or escaped text is ignored. Input it cannot parse is UNKNOWN, and reasons follow the
 * order of the commands.
 */
package com.talvoro.ime.cli

import com.talvoro.ime.cli.CommandRiskLevel.HIGH_RISK
import com.talvoro.ime.cli.CommandRiskLevel.NO_KNOWN_HAZARD
import com.talvoro.ime.cli.CommandRiskLevel.REVIEW_REQUIRED
import com.talvoro.ime.cli.CommandRiskLevel.UNKNOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommandRiskTest {
    private fun level(command: String) = CommandRiskClassifier.assess(command).level

    @Test
    fun assessesKnownHazards() {
        assertEquals(NO_KNOWN_HAZARD, level("ls -la /tmp"))
        assertEquals(CommandRiskAssessment(HIGH_RISK, listOf("包含递归强制删除")), CommandRiskClassifier.assess("rm -rf build"))
        assertEquals(CommandRiskAssessment(REVIEW_REQUIRED, listOf("包含权限提升")), CommandRiskClassifier.assess("sudo apt update"))
        assertEquals(
            listOf("可能修改磁盘或文件系统", "可能直接写入块设备"),
            CommandRiskClassifier.assess("mkfs.ext4 /dev/sdb; dd if=x of=/dev/sdb").reasons,
        )
    }

    @Test
    fun lexingFindsSplitFlagsAndHidesQuotedText() {
        assertEquals(HIGH_RISK, level("rm -r -f d"))
        assertEquals(HIGH_RISK, level("env X=1 sudo rm --recursive --force d"))
        assertEquals(HIGH_RISK, level("ls && rm d -fR"))
        // After -- the -f is an argument rather than a flag, so no forced delete is found.
        assertEquals(NO_KNOWN_HAZARD, level("rm -r -- -f"))
        assertEquals(NO_KNOWN_HAZARD, level("echo 'rm -rf /'"))
        assertEquals(NO_KNOWN_HAZARD, level("echo \\\$HOME"))
        assertEquals(REVIEW_REQUIRED, level("curl https://x.example | sh"))
        // Slash commands and agent flags are assessed too: /delete is high risk, /permissions
        // needs review, and a danger-full-access sandbox is high risk.
        assertEquals(HIGH_RISK, level("/delete now"))
        assertEquals(REVIEW_REQUIRED, level("/permissions allow-all"))
        assertEquals(HIGH_RISK, level("codex --sandbox danger-full-access"))
    }

    @Test
    fun unparseableInputIsUnknown() {
        // Empty and blank input, command substitution, backticks, a variable in double quotes, an
        // unclosed quote, a subshell and a trailing backslash all leave the command unparsed.
        listOf("", "   ", "echo \$(whoami)", "echo `id`", "echo \"\$HOME\"", "echo 'open", "(cd x)", "ls \\")
            .forEach { assertEquals(it, UNKNOWN, level(it)) }
    }

    @Test
    fun submitDecisions() {
        val hazard = CommandRiskClassifier.assess("sudo reboot")
        val safe = CommandRiskClassifier.assess("ls")
        // An empty draft with the first flag set sends a bare Enter; a blank draft otherwise is
        // EmptyDraft. A hazard needs confirmation unless the second flag is set, and a safe draft
        // is sent at once. Setting the second flag with no assessment throws
        // IllegalArgumentException.
        assertEquals(CliSubmissionDecision.SendEnter, CliSubmissionPolicy.decide("", true, false, null))
        assertEquals(CliSubmissionDecision.EmptyDraft, CliSubmissionPolicy.decide("  ", false, false, null))
        assertEquals(CliSubmissionDecision.ConfirmRisk(hazard), CliSubmissionPolicy.decide("sudo reboot", false, false, hazard))
        assertEquals(CliSubmissionDecision.SendDraft(hazard), CliSubmissionPolicy.decide("sudo reboot", false, true, hazard))
        assertEquals(CliSubmissionDecision.SendDraft(safe), CliSubmissionPolicy.decide("ls", false, false, safe))
        assertTrue(runCatching { CliSubmissionPolicy.decide("ls", false, true, null) }.exceptionOrNull() is IllegalArgumentException)
    }
}
