/*
 * Keeps settings in one private SharedPreferences file: the enabled agent set as preference-value
 * strings, custom hotwords as one term a line, and plain booleans under keys the caller supplies.
 * Every getter and setter reopens the file through prefs, and every write uses apply, so the
 * change is seen in memory at once and saved to disk in the background.
 */
package com.talvoro.ime.settings

import android.content.Context
import android.content.SharedPreferences
import com.talvoro.ime.asr.HotwordCatalog
import com.talvoro.ime.cli.AgentCli
import com.talvoro.ime.cli.AgentCliCatalog

object Prefs {
    private const val NAME = "talvoro_ime"
    private const val KEY_ENABLED_CLI_AGENTS = "cli_enabled_agents"
    private const val KEY_CLI_CUSTOM_HOTWORDS = "cli_custom_hotwords"

    /**
     * All selectable agents until a set is stored; a stored empty set stays empty.
     */
    fun enabledCliAgents(context: Context): Set<AgentCli> {
        val stored = prefs(context).getStringSet(KEY_ENABLED_CLI_AGENTS, null)
            ?: return AgentCliCatalog.defaultEnabledAgents
        // Stored strings that match no selectable agent's preferenceValue are dropped on read
        // instead of failing.
        return AgentCli.selectable.filter { it.preferenceValue in stored }.toSet()
    }

    fun putEnabledCliAgents(context: Context, agents: Set<AgentCli>) {
        prefs(context).edit().putStringSet(KEY_ENABLED_CLI_AGENTS, agents.map { it.preferenceValue }.toSet()).apply()
    }

    fun getBool(context: Context, key: String, default: Boolean): Boolean = prefs(context).getBoolean(key, default)

    fun putBool(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun cliCustomHotwords(context: Context): List<String> =
        HotwordCatalog.parse(prefs(context).getString(KEY_CLI_CUSTOM_HOTWORDS, null).orEmpty())

    /** Stores the terms that HotwordCatalog accepts from [raw] and returns how many there are. */
    fun putCliCustomHotwords(context: Context, raw: String): Int {
        val terms = HotwordCatalog.parse(raw)
        // The parsed list is saved, not the raw text, so the stored value already holds one
        // trimmed, distinct term a line.
        prefs(context).edit().putString(KEY_CLI_CUSTOM_HOTWORDS, HotwordCatalog.toEditorText(terms)).apply()
        return terms.size
    }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
}
