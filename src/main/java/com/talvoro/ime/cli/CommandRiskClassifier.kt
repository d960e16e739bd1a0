/*
 * Maps a command line to an advisory risk level through escalating checks. Empty input or text the
 * lexer rejects gives UNKNOWN, and a recursive forced rm found by the lexer gives HIGH_RISK. After
 * that, regex rules are tried in two tiers, high-risk before review. The first tier with a match
 * returns, so reasons from a lower tier are never reported alongside higher ones, and within a
 * tier every matching rule adds its reason in rule order.
 */
package com.talvoro.ime.cli

object CommandRiskClassifier {

    /**
     * These are tested only against the lexical form built in assess, so text inside a quoted
     * argument that contains whitespace cannot trigger them.
     */
    private val highRiskRules: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)(^|\s)rm\s+[^\n]*(?:-[a-z]*r[a-z]*f|-[a-z]*f[a-z]*r)(\s|$)""") to
            "包含递归强制删除",
        Regex("""(?i)(^|\s)(mkfs(?:\.[a-z0-9]+)?|fdisk|parted)(\s|$)""") to
            "可能修改磁盘或文件系统",
        Regex("""(?i)(^|\s)dd\s+[^\n]*\bof=/dev/""") to
            "可能直接写入块设备",
        Regex("""(?i)--dangerously-(?:bypass-approvals-and-sandbox|skip-permissions)""") to
            "会绕过 Agent 权限或沙箱保护",
        Regex("""(?i)(?:--sandbox(?:=|\s+)danger-full-access|--ask-for-approval(?:=|\s+)never)""") to
            "会显著放宽 Agent 的执行隔离",
        Regex("""(?i)^/(?:delete)(?:\s|$)""") to
            "可能永久删除当前会话",
        Regex("""(?i)^claude\s+setup-token(?:\s|$)""") to
            "会在终端输出敏感令牌",
        Regex("""(?i)^claude\s+project\s+purge(?:\s|$)""") to
            "可能删除项目本地状态"
    )

    /**
     * Each pattern is tested against both the lexical form and the trimmed raw text, so quoted
     * content still counts here; the raw check matters for the curl/wget rule because the lexer
     * splits on '|', turning `curl u | sh` into `curl u ; sh`, which only the raw text matches.
     */
    private val reviewRules: List<Pair<Regex, String>> = listOf(
        Regex("""(?i)(^|\s)sudo(\s|$)""") to "包含权限提升",
        Regex("""(?i)(^|\s)(?:--force|--yolo|--always-approve)(?:=true)?(\s|$)""") to
            "会放宽 Agent 的执行确认",
        Regex("""(?i)^/(?:allow-all|yolo|always-approve|run-everything)(?:\s|$)""") to
            "会放宽 Agent 的执行确认",
        Regex("""(?i)^/permissions\s+allow-all(?:\s|$)""") to "会放宽 Agent 的执行确认",
        Regex("""(?i)^/(?:terminal|shell)(?:\s|$)""") to
            "会进入直接 Shell 执行入口",
        Regex("""^!\s*\S+""") to "会绕过 Agent 对话并运行本地 Shell 命令",
        Regex("""(?i)(curl|wget)[^\n]*\|\s*(?:sh|bash|zsh)(\s|$)""") to
            "会把下载内容直接交给 Shell",
        Regex("""(?i)(^|\s)(?:chmod|chown)\s+[^\n]*-R(\s|$)""") to
            "包含递归权限或属主修改",
        Regex("""(?i)(^|\s)git\s+(?:reset\s+--hard|clean\s+-[a-z]*f)""") to
            "可能丢弃未提交内容"
    )

    fun assess(command: String): CommandRiskAssessment {
        val normalized = command.trim()
        if (normalized.isEmpty()) {
            return CommandRiskAssessment(
                CommandRiskLevel.UNKNOWN,
                listOf("命令为空")
            )
        }
        val commands = ShellCommandLexer.parse(normalized) ?: return CommandRiskAssessment(
            CommandRiskLevel.UNKNOWN,
            listOf("包含未闭合引号、命令替换或不支持的 Shell 结构")
        )
        // Catches flag spellings the first high-risk regex misses because it needs r and f in one
        // token, such as `rm -r -f dir` or `sudo rm --recursive --force dir`.
        if (commands.any(ShellCommandLexer::recursivelyForceDeletes)) {
            return CommandRiskAssessment(
                CommandRiskLevel.HIGH_RISK,
                listOf("包含递归强制删除")
            )
        }
        // Rejoin the lexed commands with single spaces; tokens containing
        // whitespace (quoted arguments) are replaced by a placeholder so that
        // command names inside quoted text are not matched by the rules.
        val lexicalClassification = commands.joinToString(" ; ") { tokens ->
            tokens.joinToString(" ") { token ->
                if (token.any(Char::isWhitespace)) "<quoted-argument>" else token
            }
        }

        // Commands are joined with ` ; `, so rules anchored with ^ only see the first command: in
        // `ls; /delete` the /delete rule does not match.
        highRiskRules.filter { (pattern, _) -> pattern.containsMatchIn(lexicalClassification) }
            .map { it.second }
            .takeIf { it.isNotEmpty() }
            ?.let { return CommandRiskAssessment(CommandRiskLevel.HIGH_RISK, it) }

        val reviewReasons = reviewRules.filter { (pattern, _) ->
            pattern.containsMatchIn(lexicalClassification) ||
                pattern.containsMatchIn(normalized)
        }.map { it.second }
        if (reviewReasons.isNotEmpty()) {
            return CommandRiskAssessment(
                CommandRiskLevel.REVIEW_REQUIRED,
                reviewReasons
            )
        }

        return CommandRiskAssessment(
            CommandRiskLevel.NO_KNOWN_HAZARD,
            emptyList()
        )
    }
}
