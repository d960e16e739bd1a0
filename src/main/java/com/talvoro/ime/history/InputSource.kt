package com.talvoro.ime.history

/**
 * Where an entry's text came from.
 */
enum class InputSource {
    VOICE,
    KEYBOARD
}
