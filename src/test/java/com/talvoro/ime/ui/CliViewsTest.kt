/*
 * Renders the CLI keyboard, the voice controls and the adaptive content layout directly from the
 * application context and checks their labels, accessibility descriptions, button backgrounds, tap
 * callbacks and measured widths. Each render call is followed by lookups into the view tree and
 * clicks that must reach the registered callbacks in order. The layout test measures under several
 * MeasureSpec modes to show where the width cap applies.
 */
package com.talvoro.ime.ui

import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import com.talvoro.ime.R
import com.talvoro.ime.cli.CliKeyboardAction
import com.talvoro.ime.cli.CliKeyboardPage
import com.talvoro.ime.cli.CliModifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CliViewsTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun ViewGroup.children(): List<View> = (0 until childCount).map(::getChildAt)
    private fun View.label() = (this as TextView).text.toString()

    @Test
    fun keyboardRendersRowsDraftAndChipsAndReportsTaps() {
        val view = CliKeyboardView(context)
        val keys = mutableListOf<CliKeyboardAction>()
        val chips = mutableListOf<String>()
        view.onKey = { keys += it }
        view.onSuggestion = { chips += it }
        // The first child of the view's first child is the suggestion strip; rows is a lambda so
        // that each call reads the row views present after the latest render.
        val strip = (view.getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        val rows = { (view.getChildAt(1) as ViewGroup).children().map { (it as ViewGroup).children() } }

        // Passing ALT in the last set marks it as locked, so its key shows a bullet and a locked
        // description, while Ctrl appears in the first set only and keeps its plain label.
        view.render("git st▌", listOf("git status", "git stash"), CliKeyboardPage.LETTERS, true, false, false,
            setOf(CliModifier.CONTROL, CliModifier.ALT), setOf(CliModifier.ALT))
        // The draft is shown first with a "$ " prefix, followed by the suggestions in order.
        assertEquals(listOf("$ git st▌", "git status", "git stash"), strip.children().map { it.label() })
        assertEquals("建议：git stash", strip.getChildAt(2).contentDescription)
        assertEquals(listOf("Esc", "Tab", "Ctrl", "Alt•", "直发"), rows()[0].take(5).map { it.label() })
        assertEquals("Alt，已锁定", rows()[0][3].contentDescription)
        assertEquals("QWERTYUIOP", rows()[1].joinToString("") { it.label() })
        // These taps hit Q, the last key of the fifth row (Enter) and the first suggestion chip,
        // because strip index 0 is the draft.
        rows()[1][0].performClick()
        rows()[4].last().performClick()
        strip.getChildAt(1).performClick()
        assertEquals(listOf(CliKeyboardAction.Character("Q"), CliKeyboardAction.Enter), keys)
        assertEquals(listOf("git status"), chips)

        // With this combination of flags the strip drops both the draft and the suggestions and
        // shows only the interactive direct label, even though "ls" is passed.
        view.render("", listOf("ls"), CliKeyboardPage.SYMBOLS, false, true, false, emptySet(), emptySet())
        assertEquals(listOf(context.getString(R.string.cli_interactive_direct)), strip.children().map { it.label() })
        assertEquals("草稿", rows()[0][4].label())
        // On the symbols page the first key row holds the digits.
        assertEquals("1234567890", rows()[1].joinToString("") { it.label() })
        assertEquals("向终端发送 Enter", rows()[4].last().contentDescription)
        // A different third flag switches the strip to the secure direct label and the mode key to
        // 保密, and CONTROL in the last set gives Ctrl the bullet.
        view.render("", listOf("ls"), CliKeyboardPage.SYMBOLS, false, true, true, emptySet(), setOf(CliModifier.CONTROL))
        assertEquals(listOf(context.getString(R.string.cli_secure_direct)), strip.children().map { it.label() })
        assertEquals(listOf("Ctrl•", "保密"), listOf(rows()[0][2].label(), rows()[0][4].label()))
    }

    @Test
    fun voiceControlsShowEachStateAndReportTaps() {
        val view = CliVoiceControlsView(context)
        val taps = mutableListOf<String>()
        view.onClear = { taps += "clear" }
        view.onPrimaryAction = { taps += "primary" }
        view.onSecure = { taps += "secure" }
        view.onKeyboard = { taps += "keyboard" }
        view.render(true, false, false, false, false, false)
        val (clear, secure, keyboard) = (view.getChildAt(0) as ViewGroup).children()
        val primary = view.getChildAt(1)
        // Collects the clear button's label and description and the primary button's label and
        // description for comparison with string resources.
        fun state() = listOf(clear.label(), clear.contentDescription, primary.label(), primary.contentDescription)
        fun strings(vararg ids: Int) = ids.map(context::getString)
        assertEquals(strings(R.string.cli_clear, R.string.a11y_cli_clear, R.string.cli_send_to_terminal, R.string.a11y_cli_send_to_terminal), state())
        // Backgrounds are compared by constant state to tell the selected drawable from the plain
        // one.
        assertEquals(selected(false) to selected(false), secure.background.constantState to keyboard.background.constantState)

        // This combination switches to the confirm labels and marks the secure button selected.
        view.render(true, false, true, true, true, false)
        assertEquals(strings(R.string.cli_confirm_clear, R.string.a11y_cli_confirm_clear, R.string.cli_confirm_send, R.string.a11y_cli_send_to_terminal), state())
        assertEquals(selected(true), secure.background.constantState)
        // Here the labels switch to edit again and execute Enter, and the selection moves from the
        // secure button to the keyboard button.
        view.render(true, true, true, true, false, true)
        assertEquals(strings(R.string.cli_edit_again, R.string.a11y_cli_edit_again, R.string.cli_execute_enter, R.string.a11y_cli_execute_enter), state())
        assertEquals(selected(false) to selected(true), secure.background.constantState to keyboard.background.constantState)
        // Each button fires its own callback, recorded in click order.
        listOf(clear, secure, keyboard, primary).forEach(View::performClick)
        assertEquals(listOf("clear", "secure", "keyboard", "primary"), taps)

        view.render(false, false, false, false, false, false)
        // With the first flag off, clear becomes INVISIBLE and keeps its space, while the primary
        // button is GONE.
        assertEquals(View.INVISIBLE to View.GONE, clear.visibility to primary.visibility)
    }

    /**
     * Returns the constant state of the selected or plain icon-button drawable for comparing
     * backgrounds.
     */
    private fun selected(on: Boolean) =
        context.getDrawable(if (on) R.drawable.bg_icon_button_selected else R.drawable.bg_icon_button)!!.constantState

    @Test
    fun contentLayoutCapsItsWidthOnlyUnderABoundedParent() {
        val layout = AdaptiveContentLayout(context)
        layout.addView(View(context), 5000, 10)
        // The cap is 840 dp converted to pixels at the test display's density.
        val cap = (840 * context.resources.displayMetrics.density).toInt()
        fun measuredWidth(spec: Int) = layout.apply { measure(spec, MeasureSpec.UNSPECIFIED) }.measuredWidth
        // A 5000 px child under an EXACTLY or AT_MOST bound of 5000 is held to the cap.
        assertEquals(cap, measuredWidth(MeasureSpec.makeMeasureSpec(5000, MeasureSpec.EXACTLY)))
        assertEquals(cap, measuredWidth(MeasureSpec.makeMeasureSpec(5000, MeasureSpec.AT_MOST)))
        // A bound below the cap is kept as given, so 300 stays 300.
        assertEquals(300, measuredWidth(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY)))
        // With an unbounded spec no cap applies, and the layout takes the child's 5000 px width.
        assertEquals(5000, measuredWidth(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)))
        // This confirms the cap is below 5000 at this density, so the capped assertions above
        // really test the cap.
        assertTrue(cap < 5000)
    }
}
