/*
 * Robolectric tests for pinyin input: a tab-separated lexicon giving exact, composed and prefix
 * candidates with paging, a personalized engine that reorders by learned selections kept in a
 * store saved through the application context, the ranker's tie-breaks, and how a chosen candidate
 * consumes input. Two reflective helpers wait for the store's worker and build a fresh store, so
 * that saved data can be checked.
 */
package com.talvoro.ime.keyboard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ExecutorService

@RunWith(RobolectricTestRunner::class)
class PinyinTest {
    /**
     * The line without a tab and the one with empty pinyin are dropped, and the repeated ni line
     * merges, adding only 泥 after 你 and 尼.
     */
    private val lexicon = PinyinLexicon.from("ni\t你 尼\nhao\t好 号\nnihao\t你好\nno tab\n\tlost\nni\t泥 你\n".byteInputStream())

    private fun PinyinResult.texts() = candidates.map { it.text }

    @Test
    fun lexiconListsExactEntriesThenPrefixesAndPages() {
        // Input is lowercased and its space removed; each number counts raw input characters
        // consumed, 6 for all of Ni hao and 3 for Ni with its space.
        val result = lexicon.query("Ni hao", 0, 12)
        assertEquals("nihao", result.normalizedPinyin)
        assertEquals(listOf(PinyinCandidate("你好", 6), PinyinCandidate("你", 3), PinyinCandidate("尼", 3),
            PinyinCandidate("泥", 3)), result.candidates)
        // Page 1 of size 2 holds the third and fourth of four candidates, so there is a previous
        // page but no next; the largest page values give an empty page.
        val page = lexicon.query("nihao", 1, 2)
        assertEquals(listOf("尼", "泥"), page.texts())
        assertTrue(page.hasPreviousPage && !page.hasNextPage && page.totalCandidateCount == 4)
        assertEquals(emptyList<PinyinCandidate>(), lexicon.query("nihao", Int.MAX_VALUE, Int.MAX_VALUE).candidates)
        // Without an exact entry, whole-input compositions come before the prefixes.
        assertEquals(listOf("好你", "好尼", "号你", "好泥", "号尼", "号泥", "好", "号"), lexicon.candidates("haoni"))
        // The second argument caps the count, and the entry whose pinyin was empty gives nothing.
        assertEquals(listOf("你好"), lexicon.candidates("nihao", 1))
        assertEquals(emptyList<String>(), lexicon.candidates("lost"))
    }

    @Test
    fun learnedChoicesRankFirstAndSurviveANewStore() {
        val context = RuntimeEnvironment.getApplication()
        val store = PinyinLearningStore.get(context)
        var learning = true
        // The lambda is read after construction, so flipping learning stops recording without a
        // new engine.
        val engine = PersonalizedPinyinEngine(lexicon, store, learningEnabled = { learning })
        assertEquals(listOf("你", "尼", "泥"), engine.query("ni").texts())
        engine.recordSelection("ni", PinyinCandidate("泥", 2))
        engine.recordSelection("ni", PinyinCandidate("泥", 2))
        engine.recordSelection("ni", PinyinCandidate("尼", 2))
        // Two picks of 泥 beat one of 尼, and 你, never picked, falls to last.
        assertEquals(listOf("泥", "尼", "你"), engine.query("ni").texts())
        assertEquals(listOf("尼"), engine.query("ni", 1, 1).texts())
        // Paging applies after reranking, and the total still counts all three.
        assertEquals(3, engine.query("ni", 1, 1).totalCandidateCount)
        learning = false
        engine.recordSelection("ni", PinyinCandidate("你", 2))
        assertEquals(listOf("你", "尼", "泥"), engine.query("ni").texts())

        // flush waits for queued writes, so the reopened store reads them from storage.
        store.flush()
        val reopened = newStore()
        // The reopened store has the same count and time for 泥, and only two keys, since the pick
        // made with learning off was not recorded.
        assertEquals(PinyinLearningSignal(2, store.snapshot().getValue("ni" to "泥").lastUsedAtMillis),
            reopened.snapshot()["ni" to "泥"])
        assertEquals(2, reopened.snapshot().size)
        var cleared = false
        // clear reports completion through its callback; after a flush, both this store and a
        // fresh one are empty.
        store.clear { cleared = it }
        store.flush()
        assertTrue(cleared && store.snapshot().isEmpty() && newStore().snapshot().isEmpty())
    }

    @Test
    fun rankerOrdersPreferredThenUseCountThenRecencyThenDelegateOrder() {
        val candidates = listOf("a", "b", "c", "d", "e").map { PinyinCandidate(it, 2) }
        val signals = mapOf(("ni" to "b") to PinyinLearningSignal(1, 5), ("ni" to "c") to PinyinLearningSignal(1, 9),
            ("ni" to "d") to PinyinLearningSignal(3, 1))
        // e is preferred; d follows with 3 uses; c beats b by later use, 9 against 5; a has no
        // signal and is last.
        assertEquals(listOf("e", "d", "c", "b", "a"),
            PinyinCandidateRanker.rank("nihao", candidates, signals, setOf("e")).map { it.text })
        // Only the consumed part of the input keys a signal, normalized.
        assertEquals("ni" to "x", PinyinCandidateRanker.learningKey("Ni'hao", PinyinCandidate("x", 2)))
    }

    @Test
    fun consumptionCommitAndRemainingInput() {
        val fallback = listOf(PinyinCandidate("你好", 9), PinyinCandidate("你", 2), PinyinCandidate("你", 3))
        val resolved = PinyinCandidateConsumption.resolve("nihao", listOf("你", "你好", "号"), fallback)
        // Only 你好 gets 5, the whole input; 你 and 号 get 0, whatever the fallback lists.
        assertEquals(listOf(PinyinCandidate("你", 0), PinyinCandidate("你好", 5), PinyinCandidate("号", 0)), resolved)
        // Only a candidate that consumes the whole input is committed outright, so the longer
        // input has none.
        assertEquals(PinyinCandidate("你好", 5), PinyinCommitPolicy.fullConsumptionCandidate("nihao", resolved))
        assertNull(PinyinCommitPolicy.fullConsumptionCandidate("nihaoma", resolved))
        // The consumed characters and the apostrophe after them are dropped; 0 consumed leaves the
        // input whole, and a count past the end leaves nothing.
        assertEquals("an", PinyinComposition.remainingAfterSelection("xi'an", PinyinCandidate("西", 2)))
        assertEquals("xian", PinyinComposition.remainingAfterSelection("xian", PinyinCandidate("西", 0)))
        assertEquals("", PinyinComposition.remainingAfterSelection("xi", PinyinCandidate("西", 7)))
    }

    private fun PinyinLearningStore.flush() {
        // Submitting an empty task to the private worker and waiting on it blocks until the worker
        // reaches that task.
        val worker = PinyinLearningStore::class.java.getDeclaredField("worker").apply { isAccessible = true }
        (worker.get(this) as ExecutorService).submit {}.get()
    }

    /**
     * The private Context constructor is called directly, giving a new instance apart from the one
     * get returned.
     */
    private fun newStore(): PinyinLearningStore = PinyinLearningStore::class.java
        .getDeclaredConstructor(android.content.Context::class.java)
        .apply { isAccessible = true }
        .newInstance(RuntimeEnvironment.getApplication())
}
