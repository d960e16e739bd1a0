/*
 * The two modifiers that CliModifierState toggles or locks.
 */
package com.talvoro.ime.cli

enum class CliModifier {
    CONTROL,
    ALT
}
