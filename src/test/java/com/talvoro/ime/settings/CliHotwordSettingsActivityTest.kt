/*
 * Drives CliHotwordSettingsActivity through Robolectric and checks what it saves through Prefs:
 * the enabled agents, the custom hotword list and the ITN switch. The first test saves changes and
 * relaunches to read them back. The second seeds Prefs directly, then clears the editor and leaves
 * without saving. The third recreates the activity to check that the unsaved draft and cursor
 * survive. The extension helpers look up views by id on whichever activity they are called on.
 */
package com.talvoro.ime.settings

import android.app.Activity
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.talvoro.ime.R
import com.talvoro.ime.cli.AgentCli
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CliHotwordSettingsActivityTest {
    /**
     * The agent switches in this order; the fifth one controls AgentCli.GROK_BUILD, as the
     * saved-agents assertion shows.
     */
    private val switches = listOf(R.id.switchCliCodex, R.id.switchCliClaude, R.id.switchCliCopilot, R.id.switchCliCursor, R.id.switchCliGrok)

    private fun launch() = Robolectric.buildActivity(CliHotwordSettingsActivity::class.java).setup()
    private fun Activity.editor() = findViewById<EditText>(R.id.editCliHotwordList)
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.checked(id: Int) = findViewById<Switch>(id).isChecked

    @Test
    fun savesAgentsHotwordsAndItnForTheNextLaunch() {
        val activity = launch().get()
        // On first launch every agent switch and the ITN switch are on, and no custom hotwords are
        // counted.
        assertTrue((switches + R.id.switchCliItn).all { activity.checked(it) })
        assertEquals(activity.getString(R.string.cli_hotwords_count, 0), activity.text(R.id.textCliHotwordCount))
        val builtIn = activity.text(R.id.textCliBuiltInHotwords)
        // The built-in list shows an agent name on one line followed by its hotwords on the next.
        listOf("Linux 命令", "ripgrep · locate", "Grok\nGrok · Grok Build", "Cursor\nCursor Agent").forEach { assertTrue(it, it in builtIn) }

        // Newlines and commas both separate entries, and the repeated kubectl is counted once, so
        // the count becomes 2.
        activity.editor().setText("kubectl\nterraform, kubectl")
        assertEquals(activity.getString(R.string.cli_hotwords_count, 2), activity.text(R.id.textCliHotwordCount))
        activity.findViewById<Switch>(R.id.switchCliGrok).isChecked = false
        activity.findViewById<Switch>(R.id.switchCliItn).isChecked = false
        activity.findViewById<TextView>(R.id.btnSaveCliHotwords).performClick()
        // The toast reports 2 hotwords and 4 agents, which is the five agents minus the Grok
        // switch turned off above.
        assertEquals(activity.getString(R.string.cli_hotwords_saved_count, 2, 4), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)

        val next = launch().get()
        // The saved list comes back deduplicated, one entry per line.
        assertEquals("kubectl\nterraform", next.editor().text.toString())
        // Four agent switches stay on, while Grok and ITN are off.
        assertEquals(listOf(true, true, true, true, false, false), (switches + R.id.switchCliItn).map { next.checked(it) })
        assertEquals(AgentCli.selectable - AgentCli.GROK_BUILD, Prefs.enabledCliAgents(next).toList())
    }

    @Test
    fun clearEmptiesOnlyTheEditorAndBackLeavesUnsaved() {
        val context = launch().get()
        Prefs.putEnabledCliAgents(context, emptySet())
        // Spaces are trimmed, the empty entry between the commas is dropped and the duplicate
        // collapses, leaving one hotword.
        assertEquals(1, Prefs.putCliCustomHotwords(context, " ls ,, ls "))
        val activity = launch().get()
        // An empty enabled set turns every agent switch off on the next launch.
        assertFalse(switches.any { activity.checked(it) })
        assertEquals("ls", activity.editor().text.toString())
        activity.findViewById<TextView>(R.id.btnClearCliHotwords).performClick()
        assertEquals("", activity.editor().text.toString())
        assertEquals(activity.getString(R.string.cli_hotwords_count, 0), activity.text(R.id.textCliHotwordCount))
        activity.findViewById<TextView>(R.id.btnCliHotwordsBack).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // Back finishes with RESULT_CANCELED, so the cleared editor was never saved and Prefs
        // still hold ls.
        assertEquals(listOf("ls"), Prefs.cliCustomHotwords(activity))
    }

    @Test
    fun unsavedDraftAndCursorSurviveRecreation() {
        val controller = launch()
        // Offset 5 places the cursor after "abc\nd".
        controller.get().editor().apply { setText("abc\ndef") ; setSelection(5) }
        controller.recreate()
        val editor = controller.get().editor()
        assertEquals("abc\ndef", editor.text.toString())
        assertEquals(5, editor.selectionStart)
        // The count is recomputed from the restored draft: two lines give 2.
        assertEquals(controller.get().getString(R.string.cli_hotwords_count, 2), controller.get().text(R.id.textCliHotwordCount))
    }
}
