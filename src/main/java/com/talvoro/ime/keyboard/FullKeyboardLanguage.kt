/*
 * Lists the two input languages of the full keyboard.
 */
package com.talvoro.ime.keyboard

enum class FullKeyboardLanguage { CHINESE, ENGLISH }
