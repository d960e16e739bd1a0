/*
 * Tests the Rime asset deployment and the librime native bridge against fixture files under
 * src/test/resources/rime. The fixture names and their SHA-256 digests form the manifest, and
 * deploy copies the fixtures into a temporary folder through repair, opening each one by its
 * manifest name. One test queries and selects candidates from deployed assets. The others check
 * that repair restores an exact file set after tampering and that unsafe names and mismatched
 * digests are refused.
 */
package com.talvoro.ime.keyboard

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RimeTest {
    @get:Rule val temp = TemporaryFolder()
    private val assets = File("src/test/resources/rime")
    /**
     * Keys are the entry names directly inside the fixture folder, so the manifest lists the
     * fixture files by name; list returns null if the folder is absent, and the non-null assertion
     * then fails the test class.
     */
    private val digests = assets.list()!!.associateWith { RimeAssetDeployment.sha256(File(assets, it)) }

    /**
     * The opener lambda receives a manifest name and streams the fixture with that name, so repair
     * never reads the test resources directly.
     */
    private fun deploy(destination: File) =
        RimeAssetDeployment.repair(destination, digests, MARKER) { File(assets, it).inputStream() }

    @Test
    fun librimeQueriesAndSelectsFromDeployedAssets() {
        val shared = temp.newFolder("shared")
        deploy(shared)
        assertTrue(LibrimeNativeBridge.load())
        // A zero handle means initialization failed, which the next assertion rules out.
        val handle = LibrimeNativeBridge.initialize(1, shared.path, temp.newFolder("user").path, "tiny")
        assertNotEquals(0L, handle)
        // The last argument caps the result count: 5 returns all three candidates, 1 returns only
        // the first, 0 returns none, and unmatched input returns an empty array.
        assertArrayEquals(arrayOf("你好", "拟好", "你"), LibrimeNativeBridge.query(handle, "nihao", 5))
        assertArrayEquals(arrayOf("你好"), LibrimeNativeBridge.query(handle, "nihao", 1))
        assertArrayEquals(arrayOf<String>(), LibrimeNativeBridge.query(handle, "nihao", 0))
        assertArrayEquals(arrayOf<String>(), LibrimeNativeBridge.query(handle, "zzz", 5))
        assertTrue(LibrimeNativeBridge.selectCandidate(handle, "nihao", 0))
        // Index 3 lies past the three candidates for this input, so selection fails.
        assertFalse(LibrimeNativeBridge.selectCandidate(handle, "nihao", 3))
        LibrimeNativeBridge.shutdown(handle)
    }

    @Test
    fun deploymentKeepsExactlyTheManifestsFiles() {
        val shared = temp.newFolder("shared")
        // An empty folder does not match the manifest.
        assertFalse(RimeAssetDeployment.isExactAssetSet(shared, digests, MARKER))
        deploy(shared)
        RimeAssetDeployment.writeMarker(File(shared, MARKER), "v1")
        assertTrue(RimeAssetDeployment.isExactAssetSet(shared, digests, MARKER))

        // Both a changed manifest file and an extra nested file break the exact match.
        File(shared, "default.yaml").writeText("changed")
        File(shared, "stale/old.yaml").apply { parentFile.mkdirs() }.writeText("old")
        assertFalse(RimeAssetDeployment.isExactAssetSet(shared, digests, MARKER))
        deploy(shared)
        // Repair removes the whole stray directory, not just the file inside it.
        assertFalse(File(shared, "stale").exists())
        assertTrue(RimeAssetDeployment.isExactAssetSet(shared, digests, MARKER))
        // The marker's contents survive repair.
        assertEquals("v1", File(shared, MARKER).readText())
    }

    @Test
    fun unsafePathsAndBadDigestsAreRefused() {
        val shared = temp.newFolder("shared")
        // The name climbs out of the target folder while carrying a digest that is otherwise
        // valid.
        val escaping = mapOf("../escape.yaml" to digests.values.first())
        assertFalse(RimeAssetDeployment.isExactAssetSet(shared, escaping, MARKER))
        assertTrue(runCatching { RimeAssetDeployment.repair(shared, escaping, MARKER) { error("opened") } }
            .exceptionOrNull() is IllegalStateException)
        // Nothing was written beside the target folder.
        assertFalse(File(temp.root, "escape.yaml").exists())
        // A digest that matches no fixture is rejected as well.
        assertFalse(RimeAssetDeployment.isExactAssetSet(shared, mapOf("a.yaml" to "ABC"), MARKER))
    }

    private companion object {
        const val MARKER = ".deployed"
    }
}
