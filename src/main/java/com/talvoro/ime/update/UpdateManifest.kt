/*
 * Holds one update's version, APK download address, checksum and notes.
 */
package com.talvoro.ime.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
