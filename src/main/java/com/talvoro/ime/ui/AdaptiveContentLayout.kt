/*
 * Caps the width this LinearLayout lays out within at 840dp, so wider screens measure the content
 * narrower, while smaller widths and the height spec pass through unchanged.
 */
package com.talvoro.ime.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class AdaptiveContentLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val mode = MeasureSpec.getMode(widthMeasureSpec)
        val available = MeasureSpec.getSize(widthMeasureSpec)
        // Content width is capped at 840dp.
        val maxWidth = (840f * resources.displayMetrics.density).toInt()
        val width = available.coerceAtMost(maxWidth)
        // Only AT_MOST and EXACTLY carry a real size to clamp; e.g. EXACTLY 2000px at density 2
        // becomes EXACTLY 1680px, and UNSPECIFIED passes through as is.
        val adjustedSpec = when (mode) {
            MeasureSpec.AT_MOST -> MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
            MeasureSpec.EXACTLY -> MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
            else -> widthMeasureSpec
        }
        super.onMeasure(adjustedSpec, heightMeasureSpec)
    }
}
