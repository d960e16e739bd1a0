/*
 * Keeps counts of how often each pinyin and candidate pair was chosen, and when it was last
 * chosen, in memory, backed by a SQLite table that is read once at construction. record and clear
 * change the concurrent map and bump the revision counter on the caller's thread. They then queue
 * disk work on one daemon thread, so writes run in the order they were submitted. get hands out
 * one shared instance, built lazily with double-checked locking.
 */
package com.talvoro.ime.keyboard

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

internal class PinyinLearningStore private constructor(context: Context) {
private val database = Database(context.applicationContext)
private val worker = Executors.newSingleThreadExecutor { runnable ->
Thread(runnable, "TalvoRoPinyinLearning").apply { isDaemon = true }
}
private val signals = ConcurrentHashMap<Pair<String, String>, PinyinLearningSignal>()
private val revisionCounter = AtomicLong(0)

/**
 * A failed load is logged, not thrown, so the store still works and keeps any rows read before the
 * failure.
 */
init {
try {
loadFromDisk()
} catch (error: Throwable) {
Log.e(TAG, "Unable to load local candidate learning", error)
}
}

fun snapshot(): Map<Pair<String, String>, PinyinLearningSignal> = signals
val revision: Long get() = revisionCounter.get()

fun record(rawPinyin: String, candidate: PinyinCandidate) {
val key = PinyinCandidateRanker.learningKey(rawPinyin, candidate)
if (key.first.isEmpty() || key.second.isBlank()) return
val now = System.currentTimeMillis()
// compute updates each key atomically, so two concurrent records cannot lose an increment; the
// count stops at MAX_USE_COUNT (999,999 becomes 1,000,000 and then stays there), while the
// timestamp is refreshed on every call.
val updated = signals.compute(key) { _, existing ->
val nextUseCount = ((existing?.useCount ?: 0) + 1).coerceAtMost(MAX_USE_COUNT)
PinyinLearningSignal(nextUseCount, now)
} ?: return
revisionCounter.incrementAndGet()
// The worker writes the value computed above; because it runs one task at a time, a later record
// for the same key overwrites an earlier one on disk.
worker.execute {
try {
write(key, updated)
} catch (error: Throwable) {
Log.e(TAG, "Unable to persist candidate learning", error)
}
}
}

/**
 * Memory is emptied at once, so readers see no learning before the delete finishes; onComplete
 * runs on the worker thread.
 */
fun clear(onComplete: (Boolean) -> Unit = {}) {
signals.clear()
revisionCounter.incrementAndGet()
worker.execute {
val cleared = try {
database.writableDatabase.delete(TABLE, null, null)
true
} catch (error: Throwable) {
Log.e(TAG, "Unable to clear candidate learning", error)
false
}
onComplete(cleared)
}
}

private fun loadFromDisk() {
database.readableDatabase.query(
TABLE,
arrayOf(COLUMN_PINYIN, COLUMN_CANDIDATE, COLUMN_USE_COUNT, COLUMN_LAST_USED),
null,
null,
null,
null,
null,
).use { cursor ->
while (cursor.moveToNext()) {
signals[cursor.getString(0) to cursor.getString(1)] = PinyinLearningSignal(
useCount = cursor.getInt(2),
lastUsedAtMillis = cursor.getLong(3),
)
}
}
}

private fun write(key: Pair<String, String>, signal: PinyinLearningSignal) {
val values = ContentValues().apply {
put(COLUMN_PINYIN, key.first)
put(COLUMN_CANDIDATE, key.second)
put(COLUMN_USE_COUNT, signal.useCount)
put(COLUMN_LAST_USED, signal.lastUsedAtMillis)
}
// The primary key on pinyin and candidate makes this an upsert that replaces the row for an
// existing pair.
database.writableDatabase.insertWithOnConflict(
TABLE,
null,
values,
SQLiteDatabase.CONFLICT_REPLACE,
)
val count = DatabaseUtils.queryNumEntries(database.readableDatabase, TABLE)
// With 5,003 rows, the 3 rows with the oldest last_used_at are deleted.
if (count > MAX_STORED_CHOICES) {
// Evict the least recently used choices beyond the cap.
database.writableDatabase.execSQL(
"DELETE FROM $TABLE WHERE rowid IN (SELECT rowid FROM $TABLE ORDER BY $COLUMN_LAST_USED ASC LIMIT ${count - MAX_STORED_CHOICES})",
)
}
}

private class Database(context: Context) : SQLiteOpenHelper(
context,
DATABASE_NAME,
null,
DATABASE_VERSION,
) {
override fun onCreate(database: SQLiteDatabase) {
database.execSQL(
"""
CREATE TABLE $TABLE (
    $COLUMN_PINYIN TEXT NOT NULL,
    $COLUMN_CANDIDATE TEXT NOT NULL,
    $COLUMN_USE_COUNT INTEGER NOT NULL,
    $COLUMN_LAST_USED INTEGER NOT NULL,
    PRIMARY KEY ($COLUMN_PINYIN, $COLUMN_CANDIDATE)
)
""".trimIndent(),
)
}

/**
 * Any schema change throws away all learned choices and starts with an empty table.
 */
override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
database.execSQL("DROP TABLE IF EXISTS $TABLE")
onCreate(database)
}
}

companion object {
private const val TAG = "TalvoRoPinyinLearning"
private const val DATABASE_NAME = "pinyin_learning.db"
private const val DATABASE_VERSION = 1
private const val TABLE = "candidate_choices"
private const val COLUMN_PINYIN = "pinyin"
private const val COLUMN_CANDIDATE = "candidate"
private const val COLUMN_USE_COUNT = "use_count"
private const val COLUMN_LAST_USED = "last_used_at"
private const val MAX_USE_COUNT = 1_000_000
private const val MAX_STORED_CHOICES = 5_000L

@Volatile private var instance: PinyinLearningStore? = null

/**
 * Only the first caller's context is used, and only its application context is kept.
 */
fun get(context: Context): PinyinLearningStore =
instance ?: synchronized(this) {
instance ?: PinyinLearningStore(context).also { instance = it }
}
}
}
