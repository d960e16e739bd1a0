/*
 * Settings screen where the user picks which agent CLIs are enabled, toggles ITN and edits a
 * custom hotword list, with the built-in recognition phrases shown read-only beside it. onCreate
 * fills the switches and editor from Prefs, or restores the unsaved editor draft and cursor after
 * recreation, and a text watcher keeps a live entry count. Saving writes the agent set, hotwords
 * and ITN flag back to Prefs, returns RESULT_OK and toasts the accepted and enabled counts. Back
 * finishes without writing anything.
 */
package com.talvoro.ime.settings

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.talvoro.ime.R
import com.talvoro.ime.asr.HotwordCatalog
import com.talvoro.ime.cli.AgentCli
import com.talvoro.ime.cli.AgentCliCatalog

class CliHotwordSettingsActivity : Activity() {
    private lateinit var editor: EditText
    private lateinit var countView: TextView
    private lateinit var builtInView: TextView
    private lateinit var itnSwitch: Switch
    /**
     * Insertion order is kept, and this one map drives both loading and saving the switches, so a
     * new agent needs only one entry here.
     */
    private val agentSwitchIds = linkedMapOf(
        AgentCli.CODEX to R.id.switchCliCodex,
        AgentCli.CLAUDE_CODE to R.id.switchCliClaude,
        AgentCli.GITHUB_COPILOT to R.id.switchCliCopilot,
        AgentCli.CURSOR to R.id.switchCliCursor,
        AgentCli.GROK_BUILD to R.id.switchCliGrok
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cli_hotword_settings)
        editor = findViewById(R.id.editCliHotwordList)
        countView = findViewById(R.id.textCliHotwordCount)
        builtInView = findViewById(R.id.textCliBuiltInHotwords)
        itnSwitch = findViewById(R.id.switchCliItn)

        setSystemHapticClick(findViewById(R.id.btnCliHotwordsBack)) { finish() }
        setSystemHapticClick(findViewById(R.id.btnClearCliHotwords)) { editor.setText("") }
        setSystemHapticClick(findViewById(R.id.btnSaveCliHotwords)) { saveAndFinish() }
        editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // The count is recomputed from the whole text on every edit, so it always shows what
            // HotwordCatalog.parse accepts rather than raw lines.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { updateCount(s?.toString().orEmpty()) }
            override fun afterTextChanged(s: Editable?) {}
        })

        val enabled = Prefs.enabledCliAgents(this)
        agentSwitchIds.forEach { (agent, id) -> findViewById<Switch>(id).isChecked = agent in enabled }
        itnSwitch.isChecked = Prefs.getBool(this, "cli_enable_itn", true)
        // A saved draft wins over stored prefs so unsaved edits survive recreation; the stored
        // list is formatted only when no draft exists.
        val draft = savedInstanceState?.getString(STATE_EDITOR_DRAFT)
            ?: HotwordCatalog.toEditorText(Prefs.cliCustomHotwords(this))
        editor.setText(draft)
        // The saved cursor is clamped to the restored text, e.g. a saved 40 with 12 characters
        // gives 12; without saved state the cursor goes to the end.
        val selection = savedInstanceState?.getInt(STATE_EDITOR_SELECTION, editor.text.length)
            ?.coerceIn(0, editor.text.length) ?: editor.text.length
        editor.setSelection(selection)
        val linuxSection = buildString {
            appendLine(getString(R.string.cli_hotwords_linux_commands))
            append((AgentCliCatalog.linuxCommandRecognitionPhrases + AgentCliCatalog.spokenShellSyntaxRecognitionPhrases).joinToString(" · "))
        }
        val agentSections = AgentCli.selectable.joinToString("\n\n") { agent ->
            buildString {
                append(agent.displayName)
                append('\n')
                // An agent without a pack still gets its name, followed by an empty phrase line.
                append((AgentCliCatalog.pack(agent)?.recognitionPhrases ?: emptyList()).joinToString(" · "))
            }
        }
        builtInView.text = getString(R.string.cli_hotwords_builtin_sections, linuxSection, agentSections)
        updateCount(editor.text.toString())
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (::editor.isInitialized) {
            outState.putString(STATE_EDITOR_DRAFT, editor.text.toString())
            // selectionStart is -1 when there is no selection, so it is raised to 0 before saving.
            outState.putInt(STATE_EDITOR_SELECTION, editor.selectionStart.coerceAtLeast(0))
        }
        super.onSaveInstanceState(outState)
    }

    private fun saveAndFinish() {
        val enabled = agentSwitchIds.mapNotNull { (agent, id) -> agent.takeIf { findViewById<Switch>(id).isChecked } }.toSet()
        Prefs.putEnabledCliAgents(this, enabled)
        // The returned number of accepted entries, not the raw line count, is what the toast
        // reports.
        val accepted = Prefs.putCliCustomHotwords(this, editor.text.toString())
        Prefs.putBool(this, "cli_enable_itn", itnSwitch.isChecked)
        setResult(RESULT_OK)
        Toast.makeText(this, getString(R.string.cli_hotwords_saved_count, accepted, enabled.size), Toast.LENGTH_SHORT).show()
        finish()
    }

    private fun updateCount(raw: String) {
        countView.text = getString(R.string.cli_hotwords_count, HotwordCatalog.parse(raw).size)
    }

    private fun setSystemHapticClick(view: View, action: () -> Unit) {
        view.setOnClickListener { source ->
            source.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
            action()
        }
    }

    companion object {
        private const val STATE_EDITOR_DRAFT = "cli_editor_draft"
        private const val STATE_EDITOR_SELECTION = "cli_editor_selection"
    }
}
