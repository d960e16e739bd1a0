/*
 * Splits a command line into commands, each a list of tokens, while honouring single quotes,
 * double quotes and backslash escapes. parse returns null rather than a partial result whenever it
 * meets syntax it does not model, and the caller treats null as unparseable.
 * recursivelyForceDeletes inspects one token list from parse for an rm that is both recursive and
 * forced.
 */
package com.talvoro.ime.cli

/**
 * A minimal POSIX-like lexical parser. Command substitution (`$(...)`,
 * backticks) is rejected instead of being parsed.
 */
internal object ShellCommandLexer {

    fun parse(text: String): List<List<String>>? {
        val commands = mutableListOf<List<String>>()
        var current = mutableListOf<String>()
        val token = StringBuilder()
        // Records that a token was started even if nothing was appended, so a pair of empty quotes
        // still produces a token.
        var hasToken = false
        var quote: Char? = null
        var escaping = false

        fun flushToken() {
            if (hasToken) current += token.toString()
            token.clear()
            hasToken = false
        }

        fun flushCommand() {
            flushToken()
            if (current.isNotEmpty()) commands += current.toList()
            current = mutableListOf()
        }

        text.forEach { character ->
            if (escaping) {
                token.append(character)
                hasToken = true
                escaping = false
                return@forEach
            }
            // Outside single quotes a backslash makes the next character literal, including
            // operators and $, so `\$HOME` is accepted as a plain token; inside single quotes it
            // is an ordinary character.
            if (character == '\\' && quote != '\'') {
                escaping = true
                hasToken = true
                return@forEach
            }
            // Double quotes give no protection here: `echo "$HOME"` makes parse return null.
            if (quote != '\'' && (character == '$' || character == '`')) {
                return null
            }
            when {
                quote != null -> {
                    if (character == quote) {
                        quote = null
                    } else {
                        token.append(character)
                    }
                }
                character == '\'' || character == '"' -> {
                    quote = character
                    hasToken = true
                }
                character == '{' || character == '}' || character == '(' || character == ')' -> {
                    // Grouping and subshell syntax is not supported.
                    return null
                }
                // An empty command, such as the gap between the two characters of `&&`, is dropped
                // by flushCommand.
                character == ';' || character == '|' || character == '&' ||
                    character == '\n' || character == '\r' -> flushCommand()
                character.isWhitespace() -> flushToken()
                else -> {
                    token.append(character)
                    hasToken = true
                }
            }
        }

        // A trailing backslash or an unclosed quote yields null.
        if (quote != null || escaping) return null
        flushCommand()
        return commands
    }

    /** Detects a single or combined short `-f` + `-r`, or explicit long flags. */
    fun recursivelyForceDeletes(tokens: List<String>): Boolean {
        val executable = tokens.firstOrNull() ?: return false
        // A wrapper such as sudo or env: inspect the command starting at the first rm.
        val candidate = if (executable.substringAfterLast('/') in setOf(
                "sudo", "command", "nohup", "time", "env"
            )
        ) {
            // The first token named rm anywhere after the wrapper is taken, so `sudo -u x rm -rf
            // d` is checked as `rm -rf d`.
            val rmIndex = tokens.indexOfFirst { it.substringAfterLast('/') == "rm" }
            if (rmIndex < 0) return false
            tokens.drop(rmIndex)
        } else {
            tokens
        }
        if (candidate.first().substringAfterLast('/') != "rm") return false
        // Non-dash arguments are kept but ignored by the filters below, so `rm d -rf` still
        // counts, while anything after `--` is treated as operands.
        val options = candidate.drop(1).takeWhile { it != "--" }
        // Joining lets separate flags combine: `-r` and `-f` become `-r-f`, which holds both
        // letters.
        val shortFlags = options.filter { it.startsWith('-') && !it.startsWith("--") }
            .joinToString("")
        val longFlags = options.filter { it.startsWith("--") }
        val recursive = shortFlags.contains('r') || shortFlags.contains('R') ||
            "--recursive" in longFlags
        val force = shortFlags.contains('f') || "--force" in longFlags
        return recursive && force
    }
}
