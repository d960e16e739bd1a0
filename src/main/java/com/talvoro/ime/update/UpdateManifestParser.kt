/*
 * Converts raw JSON into an UpdateManifest, returning null instead of throwing when the input is
 * malformed or fails validation.
 */
package com.talvoro.ime.update

import org.json.JSONObject

object UpdateManifestParser {
    fun parse(raw: String): UpdateManifest? = try {
        val obj = JSONObject(raw)
        // optInt gives 0 for a missing schema key, so a manifest without one is rejected too.
        if (obj.optInt("schema") != 1) {
            null
        } else {
            val code = obj.getInt("versionCode")
            val name = obj.getString("versionName").trim()
            val apkUrl = obj.getString("apkUrl").trim()
            // Lowercasing lets an uppercase hex digest still match the 64-digit pattern checked
            // below.
            val sha = obj.getString("sha256").trim().lowercase()
            val notes = obj.optString("releaseNotes").trim()
            if (code <= 0 || name.isEmpty() || !apkUrl.startsWith("https://") || !Regex("[0-9a-f]{64}").matches(sha)) {
                null
            } else {
                UpdateManifest(code, name, apkUrl, sha, notes)
            }
        }
    } catch (e: Exception) {
        null
    }
}
