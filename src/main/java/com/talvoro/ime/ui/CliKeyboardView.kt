/*
 * Draws a terminal-style keyboard with two parts: a fixed-height, horizontally scrolling strip
 * showing the draft and tappable suggestions, and below it weighted rows of keys taken from
 * CliKeyboardLayout. Callers push all state through render and receive taps through the onKey and
 * onSuggestion callbacks. Key rows are rebuilt only when a state signature string changes. The
 * draft strip is refreshed on every render call.
 */
package com.talvoro.ime.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvoro.ime.R
import com.talvoro.ime.cli.CliKeyboardAction
import com.talvoro.ime.cli.CliKeyboardKey
import com.talvoro.ime.cli.CliKeyboardLayout
import com.talvoro.ime.cli.CliKeyboardPage
import com.talvoro.ime.cli.CliModifier

class CliKeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Holds one horizontal LinearLayout per keyboard row and takes all the height left below the
     * strip.
     */
    private val keyRows = LinearLayout(context)
    private val suggestionRow = LinearLayout(context)
    /**
     * Always child 0 of suggestionRow; renderDraftAndSuggestions depends on that position to keep
     * it while clearing chips.
     */
    private val draftLabel = textView().apply {
        typeface = Typeface.MONOSPACE
        setTextColor(context.getColor(R.color.mic_accent))
        setPadding(dp(8), 0, dp(8), 0)
    }

    /**
     * Signature of the state last used to build key rows; it is null until the first render, so
     * the first call always builds them.
     */
    private var renderKey: String? = null
    /**
     * Receives the action of a tapped key; while null, taps only give haptic feedback.
     */
    var onKey: ((CliKeyboardAction) -> Unit)? = null
    var onSuggestion: ((String) -> Unit)? = null

    init {
        orientation = VERTICAL
        setPadding(dp(3), dp(2), dp(3), dp(3))
        suggestionRow.orientation = HORIZONTAL
        suggestionRow.gravity = Gravity.CENTER_VERTICAL
        suggestionRow.addView(draftLabel)
        val scroll = HorizontalScrollView(context).apply {
            isHorizontalScrollBarEnabled = false
            isFillViewport = true
            addView(suggestionRow)
        }
        // The strip is fixed at 36dp; the key area gets zero height with weight 1, so it fills
        // whatever height remains.
        addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
        keyRows.orientation = VERTICAL
        addView(keyRows, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun render(
        draftWithCaret: String,
        suggestions: List<String>,
        page: CliKeyboardPage,
        uppercase: Boolean,
        direct: Boolean,
        secure: Boolean,
        modifiers: Set<CliModifier>,
        lockedModifiers: Set<CliModifier>,
    ) {
        // Key rows are rebuilt only when the state affecting them changes.
        val key = "$page:$uppercase:$direct:$secure:${modifiers.sortedBy { it.name }}:${lockedModifiers.sortedBy { it.name }}"
        // Modifier sets are sorted by name in the signature, so {ALT, CONTROL} and {CONTROL, ALT}
        // give the same string and do not force a rebuild.
        if (renderKey != key) {
            renderKey = key
            renderKeys(page, uppercase, direct, secure, modifiers, lockedModifiers)
        }
        // Runs on every call, because the draft and suggestions change with each keystroke even
        // when the keys do not.
        renderDraftAndSuggestions(draftWithCaret, suggestions, direct, secure)
    }

    private fun renderKeys(
        page: CliKeyboardPage,
        uppercase: Boolean,
        direct: Boolean,
        secure: Boolean,
        modifiers: Set<CliModifier>,
        lockedModifiers: Set<CliModifier>,
    ) {
        // All row and key views are discarded and recreated, so each click listener captures the
        // current spec.
        keyRows.removeAllViews()
        CliKeyboardLayout.rows(page, uppercase).forEach { rowKeys ->
            val row = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER
                isBaselineAligned = false
            }
            // Control and Alt look pressed only when present in modifiers; lockedModifiers changes
            // just their label and description, and the interactive toggle looks pressed in direct
            // or secure mode.
            rowKeys.forEach { spec ->
            val pressed = when (spec.action) {
                CliKeyboardAction.Control -> CliModifier.CONTROL in modifiers
                CliKeyboardAction.Alt -> CliModifier.ALT in modifiers
                CliKeyboardAction.ToggleInteractive -> direct || secure
                else -> false
            }
            val view = textView().apply {
                text = when {
                    // Secure is tested before direct, so with both set the secure label wins;
                    // locked Ctrl and Alt get a trailing dot.
                    spec.action == CliKeyboardAction.ToggleInteractive && secure -> "保密"
                    spec.action == CliKeyboardAction.ToggleInteractive && direct -> "草稿"
                    spec.action == CliKeyboardAction.Control && CliModifier.CONTROL in lockedModifiers -> "Ctrl•"
                    spec.action == CliKeyboardAction.Alt && CliModifier.ALT in lockedModifiers -> "Alt•"
                    else -> spec.label
                }
                contentDescription = when {
                    // In direct mode Enter gets its own description in place of the spec's
                    // accessibility label.
                    direct && spec.action == CliKeyboardAction.Enter -> "向终端发送 Enter"
                    spec.action == CliKeyboardAction.Control && CliModifier.CONTROL in lockedModifiers -> "Control，已锁定"
                    spec.action == CliKeyboardAction.Alt && CliModifier.ALT in lockedModifiers -> "Alt，已锁定"
                    else -> spec.accessibilityLabel
                }
                // A row of 10 or more keys uses 13sp and a row of 9 uses 14sp, so crowded rows
                // still fit.
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (rowKeys.size >= 10) 13f else 14f)
                setBackgroundResource(if (pressed) R.drawable.bg_icon_button_selected else R.drawable.bg_fnkey)
                isClickable = true
                setOnClickListener {
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    onKey?.invoke(spec.action)
                }
            }
                // Zero width plus spec.weight splits the row by weight; e.g. weights 1, 1, 2 give
                // the last key half the row.
                row.addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, spec.weight).apply {
                    setMargins(dp(1), dp(1), dp(1), dp(1))
                })
            }
            keyRows.addView(row, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    private fun renderDraftAndSuggestions(
        draftWithCaret: String,
        suggestions: List<String>,
        direct: Boolean,
        secure: Boolean,
    ) {
        // The first child is the draft label; only the suggestion chips after it are removed.
        while (suggestionRow.childCount > 1) suggestionRow.removeViewAt(1)
        // Secure takes precedence over direct; otherwise the draft appears after a "$ " prompt.
        draftLabel.text = when {
            secure -> context.getString(R.string.cli_secure_direct)
            direct -> context.getString(R.string.cli_interactive_direct)
            else -> "$ $draftWithCaret"
        }
        // Suggestions are not shown in direct or secure mode, even if the list is non-empty.
        if (!direct && !secure) {
            suggestions.forEach { suggestion ->
                val chip = textView().apply {
                    text = suggestion
                    contentDescription = context.getString(R.string.cli_suggestion, suggestion)
                    setPadding(dp(10), 0, dp(10), 0)
                    setBackgroundResource(R.drawable.bg_action_chip)
                    setOnClickListener {
                        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                        onSuggestion?.invoke(suggestion)
                    }
                }
                suggestionRow.addView(
                    chip,
                    LayoutParams(LayoutParams.WRAP_CONTENT, dp(30)).apply { marginEnd = dp(4) }
                )
            }
        }
    }

    /**
     * Shared base for keys, chips and the draft label: centered, focusable primary-colour text
     * without extra font padding.
     */
    private fun textView() = TextView(context).apply {
        gravity = Gravity.CENTER
        includeFontPadding = false
        setTextColor(context.getColor(R.color.text_primary))
        isFocusable = true
    }

    /**
     * Converts dp to pixels and truncates; e.g. 3dp at density 2.625 gives 7.875, which becomes
     * 7px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
