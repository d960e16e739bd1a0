/*
 * Tests how dictated terminal commands become shell text: spaced letters are joined, command words
 * lowercased, spoken symbol names turned into operators, and leading agent aliases rewritten only
 * for enabled agents. The normalized helper uses COMMAND intent, with every selectable agent
 * enabled unless a test says otherwise.
 */
package com.talvoro.ime.cli

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CliTranscriptNormalizerTest {
    private fun normalized(raw: String, agent: AgentCli = AgentCli.AUTO, enabled: Set<AgentCli> = AgentCli.selectable.toSet()) =
        CliTranscriptNormalizer.normalize(raw, agent, CliVoiceIntent.COMMAND, enabled).normalized

    @Test
    fun cleansSpokenCommands() {
        // original holds the trimmed input, and each rewrite is listed as a correction in order.
        val result = CliTranscriptNormalizer.normalize(" c o d e x Exec ", AgentCli.AUTO, CliVoiceIntent.COMMAND)
        assertEquals("codex exec", result.normalized)
        assertEquals("c o d e x Exec", result.original)
        assertEquals(listOf(CliTranscriptCorrection("c o d e x", "codex"), CliTranscriptCorrection("Exec", "exec")), result.corrections)
        // Spoken symbol names become operators, while text between spoken quotes keeps its inner
        // spacing, as in a  b.
        assertEquals("echo \"Hello World\" | tail -n 5", normalized("Echo 双引号  Hello World 双引号 管道 Tail dash n 5"))
        assertEquals("make || echo 'a  b' >> log.txt", normalized("make 双竖线 echo 单引号 a  b 单引号 追加重定向 log.txt"))
        assertEquals("ls /tmp --all && sudo uniq @x", normalized("ls 斜杠 tmp double dash all 双与 sudo Uniq 艾特 x"))
        assertEquals("git add . && cd .. && ls .git", normalized("git add . 双与 cd .. 双与 ls .git"))
    }

    @Test
    fun leadingAgentAliasesFollowTheEnabledAgents() {
        assertEquals("codex resume", normalized("Code X resume"))
        assertEquals("claude status", normalized("cloud code status"))
        // An alias is rewritten only when its agent is enabled and the chosen agent is AUTO or
        // that agent; a mention after the first word stays as spoken.
        assertEquals("cloud code status", normalized("cloud code status", enabled = setOf(AgentCli.CODEX)))
        assertEquals("cloud code status", normalized("cloud code status", AgentCli.CODEX))
        assertEquals("explain claude code", normalized("explain claude code"))
    }

    @Test
    fun promptsQuotesAndPlaceholdersStayAsTheyAre() {
        // AGENT_PROMPT returns the text unchanged and lists no corrections.
        val prompt = CliTranscriptNormalizer.normalize("Git 管道 c o d e x", AgentCli.CODEX, CliVoiceIntent.AGENT_PROMPT)
        assertEquals("Git 管道 c o d e x", prompt.normalized)
        assertTrue(prompt.corrections.isEmpty())
        // Private-use characters, text after an unclosed or escaped quote, and spaced letters
        // after echo stay as they are; spaced letters at the head of a pipe segment are joined.
        assertEquals("a\uE0000\uE001 管道", normalized("a\uE0000\uE001 管道"))
        assertEquals("echo \"a  管道 b", normalized("Echo \"a  管道 b"))
        assertEquals("echo \\\"hi | x", normalized("echo \\\"hi 管道 x"))
        assertEquals("echo c o d e x | codex", normalized("echo c o d e x 管道 c o d e x"))
    }
}
