/*
 * Holds the minimum touch-target size in dp for the full keyboard.
 */
package com.talvoro.ime.keyboard

internal object FullKeyboardUiMetrics {
    const val MIN_TOUCH_TARGET_DP = 48
}
