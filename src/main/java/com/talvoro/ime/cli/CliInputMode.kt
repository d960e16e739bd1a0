/*
 * Modes of CLI input: COMPOSE, INTERACTIVE and SECURE_DIRECT.
 */
package com.talvoro.ime.cli

enum class CliInputMode {
    COMPOSE,
    INTERACTIVE,
    SECURE_DIRECT
}
