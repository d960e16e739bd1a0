/*
 * Holds candidate strings with paging and expansion settings, and derives the page count, a
 * clamped page index and navigation permissions from them. reduce returns a new copy instead of
 * mutating, so callers must keep the returned state. visibleCandidates slices the list locally
 * unless the state is expanded or externally paged.
 */
package com.talvoro.ime.keyboard

/**
 * Paging and expansion state for keyboard candidate display.
 *
 * When [hasPreviousPage] or [hasNextPage] is set, paging is handled externally and
 * [candidates] holds only the current page.
 */
data class FullKeyboardCandidateState(
    val candidates: List<String>,
    val pageIndex: Int = 0,
    val pageSize: Int = DEFAULT_PAGE_SIZE,
    val expanded: Boolean = false,
    val totalCandidateCount: Int = candidates.size,
    val hasPreviousPage: Boolean? = null,
    val hasNextPage: Boolean? = null
) {
    init {
        require(pageSize > 0) { "pageSize must be positive" }
        // Externally paged states may report a total larger than the supplied page, but never a
        // smaller one.
        require(totalCandidateCount >= candidates.size) {
            "totalCandidateCount must cover the supplied candidates"
        }
    }

    val usesExternalPaging: Boolean get() = hasPreviousPage != null || hasNextPage != null
    /**
     * Ceiling division: 12 candidates at page size 5 gives (12 + 4) / 5 = 3 pages, and zero
     * candidates gives zero pages.
     */
    val pageCount: Int get() = if (totalCandidateCount == 0) 0 else (totalCandidateCount + pageSize - 1) / pageSize
    /**
     * Clamps out-of-range indices; for example, index 7 with 3 pages becomes 2, and with no pages
     * it becomes 0.
     */
    val effectivePageIndex: Int get() = pageIndex.coerceIn(0, (pageCount - 1).coerceAtLeast(0))
    /**
     * An explicit external flag overrides the local calculation, and the expanded view disables
     * paging in both directions.
     */
    val canGoPrevious: Boolean get() = !expanded && (hasPreviousPage ?: (effectivePageIndex > 0))
    val canGoNext: Boolean get() = !expanded && (hasNextPage ?: ((effectivePageIndex + 1) < pageCount))
    /**
     * With external paging, an expanded state can still be collapsed even when the total fits on
     * one page.
     */
    val canExpand: Boolean get() = pageCount > 1 || (expanded && usesExternalPaging)

    fun visibleCandidates(): List<String> {
        if (expanded || usesExternalPaging) return candidates
        if (candidates.isEmpty()) return emptyList()
        val start = effectivePageIndex * pageSize
        // The end is capped at the list size, so the last page may be short: page 2 of 12 at size
        // 5 holds indices 10 and 11.
        return candidates.subList(start, (start + pageSize).coerceAtMost(candidates.size))
    }

    fun reduce(command: FullKeyboardCandidateCommand): FullKeyboardCandidateState = when (command) {
        is FullKeyboardCandidateCommand.SetExpanded -> copy(expanded = command.expanded)

        // Steps from the clamped index, so a stale out-of-range pageIndex still moves to a valid
        // page.
        FullKeyboardCandidateCommand.PreviousPage -> copy(pageIndex = (effectivePageIndex - 1).coerceAtLeast(0))

        FullKeyboardCandidateCommand.NextPage -> copy(
            pageIndex = (effectivePageIndex + 1).coerceAtMost((pageCount - 1).coerceAtLeast(0))
        )
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 5

        /** Shows every candidate on a single page. */
        fun unpaged(candidates: List<String>): FullKeyboardCandidateState =
            FullKeyboardCandidateState(
                candidates = candidates,
                pageSize = candidates.size.coerceAtLeast(1),
                totalCandidateCount = candidates.size
            )

        /** State for one page whose paging is handled externally. */
        fun externalPage(
            candidates: List<String>,
            pageIndex: Int,
            pageSize: Int,
            totalCandidateCount: Int,
            hasPreviousPage: Boolean,
            hasNextPage: Boolean
        ): FullKeyboardCandidateState = FullKeyboardCandidateState(
            candidates = candidates,
            pageIndex = pageIndex,
            pageSize = pageSize,
            totalCandidateCount = totalCandidateCount,
            hasPreviousPage = hasPreviousPage,
            hasNextPage = hasNextPage
        )
    }
}
