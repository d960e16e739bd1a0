/*
 * Sorts the focused editor into a CliEditorSecurity class from its package name and input type. A
 * known terminal package is checked first, then a sensitive input type; anything else is regular.
 */
package com.talvoro.ime.cli

import com.talvoro.ime.ai.InstructionContextResolver

object CliEditorPolicy {
    private val knownTerminalPackages = setOf(
        "com.termux",
        "org.connectbot",
        "com.sonelli.juicessh",
        "com.server.auditor.ssh.client"
    )

    fun classify(packageName: String?, inputType: Int): CliEditorSecurity {
        // Checked before the input type, so a terminal app with a sensitive input type still
        // yields TERMINAL_AMBIGUOUS; a null package name never matches.
        if (packageName in knownTerminalPackages) return CliEditorSecurity.TERMINAL_AMBIGUOUS
        if (InstructionContextResolver.isSensitiveInputType(inputType)) return CliEditorSecurity.CONFIRMED_SENSITIVE
        return CliEditorSecurity.REGULAR
    }
}
