/*
 * Checks three parsers against literal input: ASR JSON updates, update manifests, and the
 * millisecond range of one local history day. Each case compares a whole expected value or expects
 * null.
 */
package com.talvoro.ime

import com.talvoro.ime.asr.AsrCommittedText
import com.talvoro.ime.asr.AsrRecognitionUpdate
import com.talvoro.ime.asr.AsrRecognitionUpdateParser
import com.talvoro.ime.history.InputHistoryDates
import com.talvoro.ime.update.UpdateManifest
import com.talvoro.ime.update.UpdateManifestParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset

class VoiceUpdateHistoryTest {
    private fun parse(json: String) = AsrRecognitionUpdateParser.parse(JSONObject(json))

    @Test
    fun asrUpdatesCommitDefiniteUtterancesAndJoinInterimText() {
        // Only the first utterance is definite and has text, so its key joins start_time, end_time
        // and text as 120-900-你好. The empty definite entry and the bare string are skipped, and
        // the text of the two utterances that are not definite joins with no separator into the
        // interim 世界.
        val update = parse("""{"result": {"text": "全部", "utterances": [
            {"text": "你好", "definite": true, "start_time": 120, "end_time": 900},
            {"text": "", "definite": true}, {"text": "世"}, "x", {"text": "界", "definite": false}]}}""")
        assertEquals(AsrRecognitionUpdate(listOf(AsrCommittedText("120-900-你好", "你好")), "世界"), update)
        // When the utterances give no interim text, the top-level result text becomes the interim;
        // with no result object at all, both parts are empty.
        assertEquals(AsrRecognitionUpdate(emptyList(), "全部"), parse("""{"result": {"text": "全部", "utterances": [{"text": ""}]}}"""))
        assertEquals(AsrRecognitionUpdate(emptyList(), ""), parse("""{"code": 0}"""))
    }

    @Test
    fun updateManifestIsParsedOrRefused() {
        // A 64-character uppercase hex digest; the expected value is lowercase, and the padded URL
        // and version name come back trimmed.
        val sha = "AB".repeat(32)
        fun manifest(schema: Int = 1, url: String = " https://example.com/ime.apk ", digest: String = sha, code: Int = 42) =
            """{"schema": $schema, "versionCode": $code, "versionName": " 1.2 ", "apkUrl": "$url", "sha256": "$digest"}"""
        assertEquals(UpdateManifest(42, "1.2", "https://example.com/ime.apk", "ab".repeat(32), ""), UpdateManifestParser.parse(manifest()))
        // Each refused case changes one thing: a schema other than 1, a plain http URL, a
        // 62-character digest, a digest that is not hex, a version code of 0, missing fields, or
        // text that is not JSON. Each must give null, not throw.
        listOf(manifest(schema = 2), manifest(url = "http://example.com/ime.apk"), manifest(digest = "ab".repeat(31)),
            manifest(digest = "zz".repeat(32)), manifest(code = 0), "{\"schema\": 1}", "not json")
            .forEach { assertNull(it, UpdateManifestParser.parse(it)) }
    }

    @Test
    fun historyDayCoversOneLocalDayAcrossDaylightSaving() {
        val zone = ZoneId.of("Europe/Berlin")
        // In this zone this is the day the clocks go forward, so the range starts at local
        // midnight and lasts 23 hours, not 24.
        val spring = InputHistoryDates.range(LocalDate.of(2026, 3, 29), zone)
        assertEquals(LocalDate.of(2026, 3, 29).atStartOfDay(zone).toInstant().toEpochMilli(), spring.startInclusive)
        assertEquals(23 * 3_600_000L, spring.endExclusive - spring.startInclusive)
        // In UTC the day after the epoch runs from 86,400,000 inclusive to 172,800,000 exclusive.
        val utc = InputHistoryDates.range(LocalDate.of(1970, 1, 2), ZoneOffset.UTC)
        assertEquals(86_400_000L to 172_800_000L, utc.startInclusive to utc.endExclusive)
    }
}
