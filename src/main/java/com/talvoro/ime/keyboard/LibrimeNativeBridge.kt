/*
 * Exposes native librime calls through JNI; load() must return true before any external function
 * is used, and initialize yields the Long the other calls take as nativeHandle.
 */
package com.talvoro.ime.keyboard

import android.util.Log

internal object LibrimeNativeBridge {
    private const val LIBRARY_NAME = "talvoro_rime"

    @Volatile
    private var loaded: Boolean? = null

    // Loads the native library once and caches whether it succeeded.
    fun load(): Boolean {
        // Fast path without locking; @Volatile makes a result written inside the lock visible
        // here.
        loaded?.let { return it }
        return synchronized(this) {
            // Re-checks under the lock so threads racing past the first check load the library
            // only once.
            loaded?.let { return@synchronized it }
            val result = runCatching { System.loadLibrary(LIBRARY_NAME) }
            result.onFailure {
                Log.w("TalvoRoRime", "Experimental librime native library is unavailable", it)
            }
            result.isSuccess.also { loaded = it }
        }
    }

    @JvmStatic
    external fun initialize(
        requestId: Long,
        sharedDirectory: String,
        userDirectory: String,
        schemaId: String,
    ): Long

    @JvmStatic
    external fun query(
        nativeHandle: Long,
        rawPinyin: String,
        limit: Int,
    ): Array<String>

    @JvmStatic
    external fun selectCandidate(
        nativeHandle: Long,
        rawPinyin: String,
        index: Int,
    ): Boolean

    @JvmStatic
    external fun shutdown(nativeHandle: Long)
}
