package com.talvoro.ime.cli

/**
 * Captures the draft text and cursor index for CommandBuffer.restore.
 */
data class CommandBufferSnapshot(
    val text: String,
    val cursor: Int,
)
