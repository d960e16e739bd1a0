/*
 * Builds a control strip of three 40dp buttons at the start (clear, secure, keyboard) and a
 * primary action button at the end, then sets their labels, visibility and highlight from the
 * state passed to render. Children are created on the first render call, not in the constructor,
 * so the lateinit buttons exist only after render has run. Each click plays a keyboard-tap haptic
 * and then invokes the matching nullable callback, which does nothing if that callback is unset.
 */
package com.talvoro.ime.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.talvoro.ime.R

class CliVoiceControlsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private lateinit var clearButton: TextView
    private lateinit var primaryButton: TextView
    private lateinit var secureButton: ImageButton
    private lateinit var keyboardButton: ImageButton
    /**
     * Guards ensureChildren so views are built and added once; without it every render would stack
     * another set of children.
     */
    private var childrenReady = false

    var onClear: (() -> Unit)? = null
    var onPrimaryAction: (() -> Unit)? = null
    var onSecure: (() -> Unit)? = null
    var onKeyboard: (() -> Unit)? = null

    init {
        // The frame itself takes no clicks or focus; only the child buttons built in
        // ensureChildren do.
        isClickable = false
        isFocusable = false
    }

    private fun ensureChildren() {
        if (childrenReady) return
        // Set before building, so a second call returns at once even while the first is still
        // running.
        childrenReady = true

        clearButton = textButton(context.getString(R.string.cli_clear))

        secureButton = iconButton(R.drawable.ic_material_shield_24, context.getString(R.string.a11y_cli_secure))
        keyboardButton = iconButton(R.drawable.ic_material_keyboard_24, context.getString(R.string.a11y_open_cli_keyboard))

        primaryButton = textButton(context.getString(R.string.cli_send_to_terminal)).apply {
            setTextColor(context.getColor(android.R.color.white))
            textSize = 12f
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_settings_primary)
        }

        // The row is placed at 120dp wide, exactly the three 40dp buttons it holds.
        val iconRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(clearButton, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(secureButton, LinearLayout.LayoutParams(dp(40), dp(40)))
            addView(keyboardButton, LinearLayout.LayoutParams(dp(40), dp(40)))
        }

        addView(
            iconRow,
            LayoutParams(dp(120), dp(44), Gravity.START or Gravity.CENTER_VERTICAL).apply {
                marginStart = dp(4)
            },
        )
        addView(
            primaryButton,
            LayoutParams(dp(70), dp(44), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                marginEnd = dp(62)
            },
        )

        bind(clearButton) { onClear?.invoke() }
        bind(secureButton) { onSecure?.invoke() }
        bind(keyboardButton) { onKeyboard?.invoke() }
        bind(primaryButton) { onPrimaryAction?.invoke() }
    }

    fun render(
        compose: Boolean,
        awaitingExecution: Boolean,
        sendConfirmationArmed: Boolean,
        clearConfirmationArmed: Boolean,
        secure: Boolean,
        keyboardVisible: Boolean,
    ) {
        // Calling this first makes render the only call needed before the lateinit buttons are
        // safe to touch.
        ensureChildren()

        // INVISIBLE keeps the clear button's 40dp slot, so the secure and keyboard buttons stay
        // put when compose is false.
        clearButton.visibility = if (compose) View.VISIBLE else View.INVISIBLE
        clearButton.text = context.getString(
            when {
                awaitingExecution -> R.string.cli_edit_again
                clearConfirmationArmed -> R.string.cli_confirm_clear
                else -> R.string.cli_clear
            },
        )
        clearButton.contentDescription = context.getString(
            when {
                awaitingExecution -> R.string.a11y_cli_edit_again
                clearConfirmationArmed -> R.string.a11y_cli_confirm_clear
                else -> R.string.a11y_cli_clear
            },
        )

        // GONE is used here because the primary button sits alone at the end gravity, so removing
        // it shifts nothing else.
        primaryButton.visibility = if (compose) View.VISIBLE else View.GONE
        primaryButton.text = context.getString(
            when {
                awaitingExecution -> R.string.cli_execute_enter
                sendConfirmationArmed -> R.string.cli_confirm_send
                else -> R.string.cli_send_to_terminal
            },
        )
        // Only execute versus send is distinguished here; an armed send confirmation changes the
        // visible text but not this description.
        primaryButton.contentDescription = context.getString(
            if (awaitingExecution) {
                R.string.a11y_cli_execute_enter
            } else {
                R.string.a11y_cli_send_to_terminal
            },
        )

        // The selected background is the only on-screen sign that secure or keyboard mode is on.
        secureButton.setBackgroundResource(
            if (secure) R.drawable.bg_icon_button_selected else R.drawable.bg_icon_button,
        )
        keyboardButton.setBackgroundResource(
            if (keyboardVisible) R.drawable.bg_icon_button_selected else R.drawable.bg_icon_button,
        )
    }

    private fun textButton(label: String): TextView = TextView(context).apply {
        text = label
        gravity = Gravity.CENTER
        setIncludeFontPadding(false)
        textSize = 11f
        setTextColor(context.getColor(R.color.chip_text))
        setBackgroundResource(R.drawable.bg_icon_button)
        isClickable = true
        isFocusable = true
    }

    private fun iconButton(icon: Int, description: String): ImageButton = ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = description
        imageTintList = ColorStateList.valueOf(context.getColor(R.color.icon_primary))
        setPadding(dp(9), dp(9), dp(9), dp(9))
        scaleType = ImageView.ScaleType.FIT_CENTER
        setBackgroundResource(R.drawable.bg_icon_button)
        isClickable = true
        isFocusable = true
    }

    private fun bind(view: View, action: () -> Unit) {
        // The haptic runs before the action, so feedback is given even if the callback is null.
        view.setOnClickListener { target ->
            target.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP)
            action()
        }
    }

    /**
     * The result is truncated, not rounded; at density 2.75, 40dp gives 110px and 9dp gives 24.75,
     * stored as 24.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
