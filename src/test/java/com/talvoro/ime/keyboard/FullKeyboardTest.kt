/*
 * Tests the full keyboard's pure state: a candidate bar paged five at a time or fed pages from
 * outside, shift transitions for tap, long press and typing, a space-bar drag that moves the
 * cursor in steps, delete-key repeat, and the editor action key.
 */
package com.talvoro.ime.keyboard

import com.talvoro.ime.keyboard.FullKeyboardCandidateCommand.NextPage
import com.talvoro.ime.keyboard.FullKeyboardCandidateCommand.PreviousPage
import com.talvoro.ime.keyboard.FullKeyboardCandidateCommand.SetExpanded
import com.talvoro.ime.keyboard.FullKeyboardShiftState.LOCKED
import com.talvoro.ime.keyboard.FullKeyboardShiftState.OFF
import com.talvoro.ime.keyboard.FullKeyboardShiftState.ONCE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FullKeyboardTest {
    @Test
    fun candidateBarPagesWithinBoundsAndExpands() {
        // 12 candidates in pages of 5 make 3 pages holding 5, 5 and 2.
        var state = FullKeyboardCandidateState((0 until 12).map(Int::toString))
        assertEquals(3, state.pageCount)
        assertEquals(listOf("0", "1", "2", "3", "4"), state.visibleCandidates())
        assertFalse(state.canGoPrevious)
        // The third NextPage at the last page is clamped, leaving the index at 2.
        state = state.reduce(NextPage).reduce(NextPage).reduce(NextPage)
        assertEquals(2, state.pageIndex)
        assertEquals(listOf("10", "11"), state.visibleCandidates())
        assertFalse(state.canGoNext)
        // Expanding shows all 12 and turns paging off, while canExpand stays true.
        state = state.reduce(PreviousPage).reduce(SetExpanded(true))
        assertEquals(12, state.visibleCandidates().size)
        assertFalse(state.canGoNext || state.canGoPrevious)
        assertTrue(state.canExpand)
        // The out-of-range pageIndex is clamped, so the one candidate still shows.
        assertEquals(listOf("0"), FullKeyboardCandidateState(listOf("0"), pageIndex = 9).visibleCandidates())
        assertFalse(FullKeyboardCandidateState.unpaged(listOf("a", "b", "c", "d", "e", "f")).canExpand)
    }

    @Test
    fun externalPagingShowsTheSuppliedPageAndItsFlags() {
        // The supplied list is shown as it is, and the previous and next flags follow the last two
        // arguments.
        val page = FullKeyboardCandidateState.externalPage(listOf("x", "y"), 4, 2, 40, true, false)
        assertEquals(listOf("x", "y"), page.visibleCandidates())
        assertTrue(page.canGoPrevious && !page.canGoNext)
        val single = FullKeyboardCandidateState.externalPage(listOf("x"), 0, 5, 1, false, false)
        // Expanded with external paging, the toggle stays to collapse again.
        assertFalse(single.canExpand)
        assertTrue(single.reduce(SetExpanded(true)).canExpand)
        // A list longer than the stated total, or a page size of 0, fails at construction.
        assertTrue(runCatching { FullKeyboardCandidateState(listOf("a", "b"), totalCandidateCount = 1) }.isFailure)
        assertTrue(runCatching { FullKeyboardCandidateState(listOf("a"), pageSize = 0) }.isFailure)
    }

    @Test
    fun shiftSpaceAndDeleteGestures() {
        // Tap turns OFF into ONCE and anything else into OFF; long press locks, or unlocks when
        // already LOCKED; typing a character ends ONCE but keeps LOCKED.
        assertEquals(listOf(ONCE, OFF, OFF), listOf(OFF, ONCE, LOCKED).map(FullKeyboardShiftReducer::onTap))
        assertEquals(listOf(LOCKED, LOCKED, OFF), listOf(OFF, ONCE, LOCKED).map(FullKeyboardShiftReducer::onLongPress))
        assertEquals(listOf(OFF, OFF, LOCKED), listOf(OFF, ONCE, LOCKED).map(FullKeyboardShiftReducer::afterCharacter))

        val space = FullKeyboardSpaceGesture(stepDistance = 10f)
        assertFalse(space.onUp())
        // A move before onDown gives no steps, and an onUp after no movement reports a tap.
        assertEquals(0, space.onMove(50f))
        space.onDown(0f)
        assertTrue(space.onUp())
        space.onDown(0f)
        // Steps are whole multiples of stepDistance from the last step's anchor: 25 gives 2
        // (anchor 20), 29 gives 0, 30 gives 1 (anchor 30), and 0 gives -3. After a drag, onUp
        // reports no tap.
        assertEquals(listOf(2, 0, 1, -3), listOf(25f, 29f, 30f, 0f).map(space::onMove))
        assertFalse(space.onUp())
        assertTrue(runCatching { FullKeyboardSpaceGesture(0f) }.isFailure)

        val delete = FullKeyboardDeleteRepeatState()
        // The first onDown starts repeating, a second one while held returns false, and the repeat
        // lasts until up or cancel.
        assertTrue(delete.onDown())
        assertFalse(delete.onDown())
        assertTrue(delete.shouldRepeat())
        delete.onUpOrCancel()
        assertFalse(delete.shouldRepeat())
    }

    @Test
    fun editorActionKeyPerformsItsActionOrEnter() {
        // A labeled action id becomes PerformEditorAction, ENTER maps to Enter, and an empty label
        // is refused.
        assertEquals(FullKeyboardAction.PerformEditorAction(3), FullKeyboardEditorAction("搜索", 3).keyAction)
        assertEquals(FullKeyboardAction.Enter, FullKeyboardEditorAction.ENTER.keyAction)
        assertTrue(runCatching { FullKeyboardEditorAction("", 3) }.isFailure)
    }
}
