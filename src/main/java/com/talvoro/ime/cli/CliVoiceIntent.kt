/*
 * Maps stored preference strings to voice intents; unknown or null values fall back to COMMAND.
 */
package com.talvoro.ime.cli

enum class CliVoiceIntent(val preferenceValue: String) {
    COMMAND("command"),
    AGENT_PROMPT("agent-prompt");

    companion object {
        fun fromPreference(value: String?): CliVoiceIntent = entries
            .firstOrNull { it.preferenceValue == value } ?: COMMAND
    }
}
