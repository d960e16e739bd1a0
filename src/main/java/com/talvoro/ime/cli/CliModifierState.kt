/*
 * Tracks Control and Alt through taps: one tap toggles a one-shot modifier, a quick second tap
 * locks it, and a tap on a locked modifier releases it. Call afterKey after each key press to drop
 * the modifiers that are not locked.
 */
package com.talvoro.ime.cli

class CliModifierState(private val doubleTapWindowMs: Long = 450L) {
    private val activeModifiers = linkedSetOf<CliModifier>()
    private val lockedModifiers = linkedSetOf<CliModifier>()
    private val lastTapAt = linkedMapOf<CliModifier, Long>()

    val active: Set<CliModifier>
        get() = activeModifiers.toSet()

    val locked: Set<CliModifier>
        get() = lockedModifiers.toSet()

    fun tap(modifier: CliModifier, nowMs: Long) {
        if (modifier in lockedModifiers) {
            lockedModifiers -= modifier
            activeModifiers -= modifier
            lastTapAt.remove(modifier)
            return
        }
        // A second tap within the window locks the modifier; otherwise a tap toggles it
        val previousTap = lastTapAt[modifier]
        // With the default 450 ms, taps at 0 and 300 lock the modifier, and taps at 0 and 600
        // switch it off again.
        if (modifier in activeModifiers && previousTap != null && nowMs - previousTap <= doubleTapWindowMs) {
            lockedModifiers += modifier
            lastTapAt.remove(modifier)
            return
        }
        if (!activeModifiers.add(modifier)) {
            activeModifiers -= modifier
        }
        lastTapAt[modifier] = nowMs
    }

    // One-shot modifiers are released after a key press; locked ones stay active
    fun afterKey() {
        activeModifiers.retainAll(lockedModifiers)
        // Keeps tap times only for modifiers that are still active, so a tap after a key press
        // starts a new double-tap window.
        lastTapAt.keys.retainAll(activeModifiers)
    }

    fun clear() {
        activeModifiers.clear()
        lockedModifiers.clear()
        lastTapAt.clear()
    }
}
