package com.talvoro.ime.keyboard

internal class FullKeyboardSpaceGesture(
    private val stepDistance: Float,
) {
    private var anchorX = 0f
    private var started = false
    private var moved = false

    init {
        require(stepDistance > 0f) { "stepDistance must be positive" }
    }

    fun onDown(x: Float) {
        anchorX = x
        started = true
        moved = false
    }

    // Returns how many whole steps the pointer moved since the last anchor.
    fun onMove(x: Float): Int {
        if (!started) return 0
        // toInt truncates toward zero, so a partial step in either direction yields 0.
        val steps = ((x - anchorX) / stepDistance).toInt()
        if (steps != 0) {
            // Advancing by whole steps keeps the remainder: with stepDistance 10, a move of 25
            // returns 2 and leaves 5 pending.
            anchorX += steps * stepDistance
            moved = true
        }
        return steps
    }

    // True when the gesture ended as a plain tap without any step movement.
    fun onUp(): Boolean {
        // Without a prior onDown this returns false.
        val completed = started && !moved
        reset()
        return completed
    }

    fun cancel() {
        reset()
    }

    private fun reset() {
        started = false
        moved = false
    }
}
