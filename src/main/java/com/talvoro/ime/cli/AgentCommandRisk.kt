/*
 * Risk levels an agent command can be tagged with.
 */
package com.talvoro.ime.cli

enum class AgentCommandRisk {
    NORMAL,
    REVIEW,
    HIGH
}
