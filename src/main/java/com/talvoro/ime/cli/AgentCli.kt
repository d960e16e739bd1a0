/*
 * Lists the agent CLIs, each with its stored preference value, display label and executable name;
 * AUTO has no executable.
 */
package com.talvoro.ime.cli

enum class AgentCli(
    val preferenceValue: String,
    val displayName: String,
    val executable: String?
) {
    AUTO("auto", "自动", null),
    CODEX("codex", "Codex", "codex"),
    CLAUDE_CODE("claude-code", "Claude", "claude"),
    GITHUB_COPILOT("github-copilot", "Copilot", "copilot"),
    CURSOR("cursor", "Cursor", "agent"),
    GROK_BUILD("grok-build", "Grok", "grok");

    companion object {
        fun fromPreference(value: String?): AgentCli {
            // Null or unmatched preference values fall back to AUTO.
            return entries.firstOrNull { it.preferenceValue == value } ?: AUTO
        }

        /**
         * Every agent except AUTO, in declaration order.
         */
        val selectable: List<AgentCli> = entries.filterNot { it == AUTO }
    }
}
