/*
 * Where an agent command is entered: shell entry or session slash command.
 */
package com.talvoro.ime.cli

enum class AgentCommandSurface { SHELL_ENTRY, SESSION_SLASH_COMMAND }
