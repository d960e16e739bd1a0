/*
 * Holds a fixed catalog of per-agent command packs and generic shell vocabulary, and derives from
 * it autocomplete suggestions, speech-recognition bias phrases and token sets for parsing spoken
 * commands. When the selection is AUTO, the first word of the draft picks the agent through
 * inferredAgent. effectiveAgent then sends suggestions and contextualRecognitionPhrases either to
 * that agent's pack or to the generic shell candidates. The three token sets are lazy and are
 * built on first access from every catalog phrase through canonicalTokens. Nothing here changes
 * after the object is initialized.
 */
package com.talvoro.ime.cli

object AgentCliCatalog {
    /**
     * Each pack holds its agent, recognition phrases, a map from alternate spellings to a target
     * word, and its commands. associateBy keys the packs by agent, so a second pack for the same
     * agent would replace the first. Only the five agents listed here get a pack.
     */
    private val packs = listOf(
        AgentCliPack(
            AgentCli.CODEX,
            listOf("Codex", "Codex CLI", "OpenAI Codex", "exec", "resume", "review", "sandbox", "app server", "exec policy", "",
                "plugin marketplace", "remote control", "permissions", "worktree"),
            mapOf("code x" to "codex", "codex cli" to "codex", "openai codex" to "codex"),
            listOf(
                shell("codex"), shell("codex app"), shell("codex apply"), shell("codex archive"), shell("codex completion"),
                shell("codex delete", AgentCommandRisk.HIGH, suggest = false), shell("codex doctor"), shell("codex exec"),
                shell("codex features"), shell("codex fork"), shell("codex login"), shell("codex logout"), shell("codex mcp"),
                shell("codex plugin"), shell("codex plugin marketplace"), shell("codex resume"), shell("codex review"),
                shell("codex sandbox"), shell("codex unarchive"), shell("codex update"),
                slash("/permissions"), slash("/agent"), slash("/plugins"), slash("/clear"), slash("/compact"), slash("/copy"),
                slash("/diff"), slash("/exit"), slash("/approve", AgentCommandRisk.REVIEW), slash("/skills"), slash("/init"),
                slash(""), slash("/model"), slash("/fast"), slash("/plan"), slash("/goal"), slash("/fork"),
                slash("/resume"), slash("/review"), slash("/status"), slash("/usage"), slash("/quit"),
                slash("/delete", AgentCommandRisk.HIGH, suggest = false),
            ),
        ),
        AgentCliPack(
            AgentCli.CLAUDE_CODE,
            listOf("Claude", "Claude Code", "Anthropic", "Sonnet", "Opus", "", "permissions", "compact",
                "code review", "remote control", "subtask"),
            mapOf("claude code" to "claude", "cloud code" to "claude", "" to "claude"),
            listOf(
                shell("claude"), shell("claude -p"), shell("claude -c"), shell("claude -r"), shell("claude update"),
                shell("claude doctor"), shell("claude import"), shell("claude logs"), shell("claude mcp"), shell("claude plugin"),
                shell("claude remote-control"), shell("claude stop"), shell("claude setup-token", AgentCommandRisk.HIGH, suggest = false),
                slash("/add-dir"), slash("/clear"), slash("/compact"), slash("/context"), slash("/code-review"), slash("/review"),
                slash("/doctor"), slash("/exit"), slash("/fast"), slash("/fork"), slash("/goal"), slash("/help"), slash("/init"),
                slash("/login"), slash("/logout"), slash(""), slash("/memory"), slash("/model"), slash("/permissions"),
                slash("/plan"), slash("/plugin"), slash("/resume"), slash("/skills"), slash("/status"), slash("/subtask"),
                slash("/tasks"), slash("/usage"), slash("/verify"), slash("/voice"),
            ),
        ),
        AgentCliPack(
            AgentCli.GITHUB_COPILOT,
            listOf("", "Copilot CLI", "Copilot", "", "autopilot", "delegate", "chronicle",
                "sidekick", "", "skills", "permissions"),
            mapOf("github copilot cli" to "copilot", "github copilot" to "copilot", "copilot cli" to "copilot",
                "github co-pilot" to "copilot"),
            listOf(
                shell("copilot"), shell("copilot app"), shell("copilot completion"), shell("copilot help"), shell("copilot init"),
                shell("copilot login"), shell("copilot mcp"), shell("copilot plugin"), shell("copilot plugins list"),
                shell("copilot skill"), shell("copilot update"), shell("copilot version"), slash("/add-dir"), slash("/agent"),
                slash(""), slash("/autopilot"), slash("/goal"), slash("/clear"), slash("/new"), slash("/compact"),
                slash("/context"), slash("/copy"), slash(""), slash(""), slash("/delegate"), slash("/diagnose"),
                slash("/diff"), slash("/help"), slash("/init"), slash("/login"), slash("/logout"), slash(""),
                slash("/model"), slash("/models"), slash("/permissions"), slash("/plan"), slash("/refine"), slash("/remote"),
                slash("/review"), slash("/sandbox"), slash("/skills"), slash("/tasks"), slash("/terminal", AgentCommandRisk.REVIEW),
                slash("/usage"), slash("/allow-all", AgentCommandRisk.HIGH, suggest = false),
                slash("/yolo", AgentCommandRisk.HIGH, suggest = false),
            ),
        ),
        AgentCliPack(
            AgentCli.CURSOR,
            listOf("Cursor Agent", "Cursor CLI", "Cursor", "agent", "worktree", "sandbox", "Run Everything", "Cloud Agent", "", ""),
            mapOf("cursor agent" to "agent", "cursor cli" to "agent", "cusor agent" to "agent",
                "cusor" to "agent", "cursor-agent" to "agent"),
            listOf(
                shell("agent"), shell("agent login"), shell("agent logout"), shell("agent status"), shell("agent whoami"),
                shell("agent about"), shell("agent models"), shell("agent mcp"), shell("agent sandbox"), shell("agent worker"),
                shell("agent acp"), shell("agent update"), shell("agent ls"), shell("agent resume"), shell("agent create-chat"),
                shell("agent generate-rule"), shell("agent install-shell-integration"), shell("agent uninstall-shell-integration"),
                shell("agent help"), slash("/model"), slash("/run-everything", AgentCommandRisk.REVIEW, suggest = false),
                slash("/plan"), slash(""), slash("/debug"), slash("/goal"), slash("/logs"), slash("/update"),
                slash("/rename"), slash("/clear"), slash("/resume"), slash("/fork"), slash("/summarize"), slash("/compress"),
                slash("/rewind"), slash("/shell", AgentCommandRisk.REVIEW), slash("/help"), slash("/open"), slash("/logout"),
                slash("/quit"), slash("/exit"), slash(""), slash("/plugin"), slash("/config"), slash("/sandbox"),
            ),
        ),
        AgentCliPack(
            AgentCli.GROK_BUILD,
            listOf("Grok", "Grok Build", "", "", "inspect", "always approve", "deep research", "workflow",
                "personas", "marketplace", ""),
            mapOf("gork" to "grok", "grok build" to "grok", "" to "grok"),
            listOf(
                shell("grok"), shell("grok -p"), shell("grok login"), shell("grok logout"), shell("grok inspect"),
                shell("grok models"), shell(""), shell("grok plugin"), shell("grok plugin marketplace"), shell("grok sessions"),
                shell("grok export"), shell("grok import"), shell("grok memory clear"), shell("grok worktree"), shell("grok dashboard"),
                shell("grok agent stdio"), shell("grok wrap", AgentCommandRisk.REVIEW), shell("grok update"),
                shell("grok version"), shell("grok completions"), shell("grok setup"), slash("/quit"), slash("/exit"),
                slash("/help"), slash("/home"), slash("/new"), slash("/clear"), slash("/resume"), slash("/sessions"),
                slash("/fork"), slash("/rename"), slash("/context"), slash("/compact"), slash("/model"), slash("/effort"),
                slash("/plan"), slash("/view-plan"), slash(""), slash("/tasks"), slash("/settings"), slash("/config"),
                slash("/usage"), slash("/privacy"), slash("/plugins"), slash("/marketplace"), slash("/skills"),
                slash(""), slash("/deep-research"), slash("/workflow"), slash("/workflows"),
                slash("/always-approve", AgentCommandRisk.HIGH, suggest = false), slash("/auto", AgentCommandRisk.REVIEW, suggest = false),
            ),
        ),
    ).associateBy { it.agent }

    /**
     * Holds every selectable agent, as a set.
     */
    val defaultEnabledAgents: Set<AgentCli> = AgentCli.selectable.toSet()
    /**
     * These phrases do not depend on any one agent's pack.
     */
    val commonRecognitionPhrases = listOf("", "Agent", "", "", "",
        "sandbox", "worktree", "model", "plan", "", "review", "resume", "status", "context", "compact",
        "permissions", "plugin", "skills", "usage", "login", "logout")

    /**
     * These entries are concatenated first, so the case-insensitive dedup below keeps their
     * spelling over any later duplicate.
     */
    private val coreLinuxCommandRecognitionPhrases = listOf(
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
    )

    /** Generic shell phrases used to bias speech recognition, deduplicated case-insensitively. */
    val linuxCommandRecognitionPhrases = (coreLinuxCommandRecognitionPhrases + listOf(
        "rmdir", "", "less", "head", "tail", "ripgrep", "locate",
        "which", "whereis", "sort", "uniq", "", "xargs", "", "diff", "echo",
        "printf", "env", "export", "unset", "source", "alias", "history", "clear", "", "chown",
        "top", "htop", "killall", "jobs", "", "", "", "uname", "whoami", "", "hostname", "date", "",
        "", "free", "mount", "umount", "service", "", "ping", "traceroute", "ss", "netstat", "lsof",
        "gzip", "", "zip", "", "", "", "", "pacman", "brew", "",
        "fish", "docker compose", "podman", "", "node", "python3", "", "java", "gradle", "gradlew",
        "", "make", "cmake", "", "clang", "", "cargo", "help", "version", "verbose", "recursive", "force",
        "", "localhost",
    )).distinctBy(String::lowercase)

    /** Spoken phrases for shell syntax. */
    val spokenShellSyntaxRecognitionPhrases = listOf(
        "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    /**
     * These are the candidates when no agent applies, listed ahead of the agent executables. They
     * also feed commandHeadTokens and the catalog phrase list.
     */
    val genericShellSuggestions = listOf("", "", "", "", "", "",
        "", "", "", "", "",
    )

    /**
     * Entries are lowercase and are matched against lowercased phrases. These words and phrases
     * are kept out of commandHeadTokens, so "help" or "force" is never taken as the start of a
     * command.
     */
    private val nonCommandRecognitionPhrases = setOf("docker compose", "help", "version", "verbose", "recursive", "force", "", "localhost")

    /** Tokens longer than one character taken from every catalog phrase. */
    val canonicalCommandTokens: Set<String> by lazy {
        // Draws on the Linux phrases, the generic suggestions and every pack's commands, including
        // non-suggested ones. Slashes are stripped, so "/add-dir" gives "add-dir". A flag such as
        // "-p" in "claude -p" fails the regex and is dropped. The LinkedHashSet keeps first-seen
        // order and removes duplicates.
        commandCatalogPhrases()
            .flatMap(::canonicalTokens)
            .filter { it.length > 1 }
            .toCollection(LinkedHashSet())
    }

    /** First tokens of command phrases and shell suggestions, plus each selectable agent's executable. */
    val commandHeadTokens: Set<String> by lazy {
        buildList {
            // A phrase listed in nonCommandRecognitionPhrases is skipped here entirely. For
            // example, "docker compose" contributes no head.
            linuxCommandRecognitionPhrases.filterNot { it.lowercase() in nonCommandRecognitionPhrases }
                .forEach { phrase -> canonicalTokens(phrase).firstOrNull()?.let(::add) }
            genericShellSuggestions.forEach { command -> canonicalTokens(command).firstOrNull()?.let(::add) }
            // Agents whose executable is null are skipped.
            AgentCli.selectable.forEach { agent -> agent.executable?.let(::add) }
        }.toCollection(LinkedHashSet())
    }

    /** Second tokens of catalog phrases grouped by their first token, merged with common shell subcommands. */
    val canonicalSubcommandsByHead: Map<String, Set<String>> by lazy {
        // Only the first two tokens are used. "codex plugin marketplace" records "plugin" under
        // "codex" and ignores "marketplace".
        buildMap<String, MutableSet<String>> {
            commandCatalogPhrases().forEach { canonical ->
                val tokens = canonicalTokens(canonical)
                // Single-token phrases add nothing, so a head appears as a key only if some phrase
                // gives it a second token.
                if (tokens.size >= 2) getOrPut(tokens.first()) { LinkedHashSet() }.add(tokens[1])
            }
            // Runs after the catalog phrases. getOrPut merges these into any existing set instead
            // of replacing it.
            COMMON_SHELL_SUBCOMMANDS.forEach { (head, subcommands) ->
                getOrPut(head) { LinkedHashSet() }.addAll(subcommands)
            }
        }
    }

    /**
     * The lazy properties above use this regex. They work only because they are evaluated after
     * the object has finished initializing.
     */
    private val CANONICAL_TOKEN = Regex("[a-z][a-z0-9._-]*")

    private val COMMON_SHELL_SUBCOMMANDS: Map<String, Set<String>> = mapOf(
        "" to setOf("status", "diff", "log", "show", "add", "commit", "branch", "switch", "checkout",
            "restore", "clone", "fetch", "pull", "push", "merge", "rebase", "stash", "remote", "worktree"),
        "docker" to setOf("", "run", "exec", "build", "pull", "push", "images", "logs", "compose"),
        "kubectl" to setOf("get", "describe", "logs", "apply", "delete", "exec", "config"),
        "systemctl" to setOf("status", "start", "stop", "restart", "enable", "disable"),
        "" to setOf("install", "add", "remove", "run", "test", "start", "update"),
        "" to setOf("install", "add", "remove", "run", "test", "start", "update"),
        "" to setOf("install", "add", "remove", "run", "test", "start", "upgrade"),
    )

    /**
     * Returns null for any agent without a pack, AUTO included.
     */
    fun pack(agent: AgentCli): AgentCliPack? = packs[agent]

    fun inferredAgent(draft: String): AgentCli {
        // Only a space ends the first word, and matching ignores case. "  Codex exec" gives
        // "codex", but a word followed by a tab keeps the rest of the draft attached.
        val executable = draft.trimStart().substringBefore(' ').lowercase()
        // The misspelling "gork" and "cursor-agent" are accepted. Anything else, including a blank
        // draft, falls back to AUTO.
        return when (executable) {
            "grok", "gork" -> AgentCli.GROK_BUILD
            "codex" -> AgentCli.CODEX
            "claude" -> AgentCli.CLAUDE_CODE
            "copilot" -> AgentCli.GITHUB_COPILOT
            "agent", "cursor-agent" -> AgentCli.CURSOR
            else -> AgentCli.AUTO
        }
    }

    /**
     * An explicit selection always wins. Typing another agent's executable does not switch packs
     * while an agent is selected.
     */
    fun effectiveAgent(selected: AgentCli, draft: String): AgentCli =
        if (selected == AgentCli.AUTO) inferredAgent(draft) else selected

    fun suggestions(selected: AgentCli, draft: String, limit: Int = 6): List<String> {
        // A non-positive limit returns an empty list before any work is done.
        if (limit <= 0) return emptyList()
        val normalizedDraft = draft.trimStart()
        val effective = effectiveAgent(selected, normalizedDraft)
        val candidates = if (effective == AgentCli.AUTO) {
            // In AUTO mode, the generic shell suggestions come first, followed by each selectable
            // agent's non-null executable.
            genericShellSuggestions + AgentCli.selectable.mapNotNull { it.executable }
        } else {
            // Only commands with suggestByDefault are offered. For example, high-risk "/delete"
            // never appears.
            orEmptyCommands(pack(effective)).filter { it.suggestByDefault }.map { it.canonical }
        }
        // With nothing typed, the first `limit` distinct candidates are returned in catalog order.
        if (normalizedDraft.isEmpty()) return candidates.distinct().take(limit)
        val normalizedInput = normalizedDraft.lowercase()
        return candidates.asSequence()
            .filter { candidate -> candidate.lowercase().run {
                // A candidate matches if it starts with the input as a whole. A one-word input
                // also matches the candidate's last word. With the CODEX pack, "rev" matches
                // "codex review" through its last word, but not "/review", whose only word starts
                // with a slash. Trailing spaces are kept, so "codex " no longer matches plain
                // "codex".
                startsWith(normalizedInput) || (' ' !in normalizedInput && substringAfterLast(' ').startsWith(normalizedInput)) } }
            .distinct()
            .take(limit)
            .toList()
    }

    fun contextualRecognitionPhrases(selected: AgentCli, draft: String): List<String> {
        // inferredAgent trims the start itself, so the untrimmed draft is acceptable here.
        val effective = effectiveAgent(selected, draft)
        // AUTO or an agent without a pack yields no phrases.
        val catalog = pack(effective) ?: return emptyList()
        val typed = draft.trim().lowercase()
        // Every word of every command is split out, suggested or not, with leading slashes
        // removed. Single characters and the agent's own executable are dropped. Unlike
        // canonicalTokens, no regex filter applies, so "-p" survives from "claude -p".
        val catalogTerms = catalog.commands.asSequence()
            .flatMap { it.canonical.split(Regex("\\s+")).asSequence() }
            .map { it.trimStart(*charArrayOf('/')) }
            .filter { it.length > 1 && it != effective.executable }
            .distinct()
            .toList()
        // With nothing typed, only the pack's phrases followed by the command words are returned.
        if (typed.isEmpty()) return catalog.recognitionPhrases + catalogTerms
        val prefix = typed.split(Regex("\\s+"))
        // The raw draft is used here because the trimmed version loses the trailing space. That
        // space means the last word is finished and the next word should be predicted.
        val hasNextToken = draft.lastOrNull()?.isWhitespace() == true
        return catalog.commands.asSequence()
            .map { it.canonical }
            .filter { it.lowercase().startsWith(typed) }
            .mapNotNull { command ->
                val tokens = command.lowercase().split(Regex("\\s+"))
                // For typed "codex plugin", the command "codex plugin marketplace" has "plugin" at
                // index 1, equal to the last typed word, so index 2 gives "marketplace". For
                // "codex plu", index 1 differs, so "plugin" is offered to complete the word. For
                // "codex plugin " with a trailing space, index 2 is also used.
                val nextIndex = when {
                    hasNextToken -> prefix.size
                    tokens.getOrNull(prefix.lastIndex) == prefix.last() -> prefix.size
                    else -> prefix.lastIndex
                }
                // A command with no token at that index gives null and is dropped. The result puts
                // next-word candidates first, then pack phrases, then command words, with no dedup
                // across the three groups.
                tokens.getOrNull(nextIndex)?.trimStart(*charArrayOf('/'))
            }
            .filter { it.isNotEmpty() }
            .toList() + catalog.recognitionPhrases + catalogTerms
    }

    /**
     * A null pack becomes an empty command list.
     */
    private fun orEmptyCommands(pack: AgentCliPack?): List<AgentCommand> = pack?.commands.orEmpty()

    /**
     * Combines the Linux phrases, the generic suggestions and every pack's commands, whatever the
     * selected or enabled agents are.
     */
    private fun commandCatalogPhrases(): List<String> =
        linuxCommandRecognitionPhrases + genericShellSuggestions + packs.values.flatMap { pack ->
            pack.commands.map { it.canonical }
        }

    /** Splits a command into lowercased tokens and keeps those matching [CANONICAL_TOKEN]. */
    private fun canonicalTokens(value: String): List<String> =
        value.trim().split(Regex("\\s+")).map { it.trimStart(*charArrayOf('/')).lowercase() }
            .filter(CANONICAL_TOKEN::matches)

    /**
     * suggest defaults to true only for NORMAL risk. A REVIEW command without an explicit flag is
     * therefore not suggested, while an explicit false also hides a NORMAL one.
     */
    private fun shell(
        canonical: String,
        risk: AgentCommandRisk = AgentCommandRisk.NORMAL,
        suggest: Boolean = risk == AgentCommandRisk.NORMAL,
    ): AgentCommand = AgentCommand(canonical, AgentCommandSurface.SHELL_ENTRY, risk, suggest)

    /**
     * This builder applies the same risk and suggest defaults as shell, but for in-session slash
     * commands. "/approve" and "/shell" carry REVIEW risk, so they are not suggested.
     */
    private fun slash(
        canonical: String,
        risk: AgentCommandRisk = AgentCommandRisk.NORMAL,
        suggest: Boolean = risk == AgentCommandRisk.NORMAL,
    ): AgentCommand = AgentCommand(canonical, AgentCommandSurface.SESSION_SLASH_COMMAND, risk, suggest)
}
