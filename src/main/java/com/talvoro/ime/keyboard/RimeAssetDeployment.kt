/*
 * Keeps a directory on disk matching a manifest that maps relative paths to lowercase SHA-256 hex
 * digests. isExactAssetSet checks a tree: it normalizes the manifest, walks the tree without
 * following symbolic links and compares the digest of each regular file it finds with the
 * manifest. repair normalizes the same manifest, removes entries outside the manifest and its
 * ancestor directories, rewrites each missing or mismatched file through a temp file and a move,
 * then sweeps again. A top-level entry named markerName is skipped by both walks, and writeMarker
 * writes such a file separately.
 */
package com.talvoro.ime.keyboard

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

internal object RimeAssetDeployment {
    fun isExactAssetSet(
        destination: File,
        expectedDigests: Map<String, String>,
        markerName: String,
    ): Boolean {
        // An invalid manifest makes the check fail quietly, while repair throws for the same
        // input.
        val expected = normalizeExpected(expectedDigests) ?: return false
        if (Files.isSymbolicLink(destination.toPath()) ||
            !Files.isDirectory(destination.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            return false
        }
        val required = requiredDirectories(expected.keys)
        val actual = mutableMapOf<String, String>()
        if (!inspectDirectory(destination, destination, expected.keys, required, markerName, actual)) {
            return false
        }
        // Map equality also catches missing files. With manifest {a: x, b/c: y} and only "a" on
        // disk, the walk succeeds but {a: x} differs from expected.
        return actual == expected
    }

    fun repair(
        destination: File,
        expectedDigests: Map<String, String>,
        markerName: String,
        openAsset: (String) -> InputStream,
    ) {
        val expected = normalizeExpected(expectedDigests)
            ?: error("Invalid librime asset manifest")
        ensureRootDirectory(destination)
        val required = requiredDirectories(expected.keys)
        // The first sweep removes stray symbolic links and unlisted entries before any write, so
        // no copy goes through a leftover link.
        pruneUnexpectedEntries(destination, destination, expected.keys, required, markerName)

        expected.forEach { (relativePath, digest) ->
            val target = resolveManagedPath(destination, relativePath)
            val parent = target.parentFile ?: destination
            ensureParentDirectories(destination, parent)
            // An existing regular file whose digest already matches is left untouched.
            val targetHealthy = Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                runCatching { sha256(target) }.getOrNull() == digest
            if (!targetHealthy) {
                // A directory or other non-regular entry at the target path is deleted first,
                // since a replacing move cannot overwrite a non-empty directory.
                if (Files.exists(target.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                    !Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS)
                ) {
                    deleteEntry(target)
                }
                // openAsset is called only for files that are missing or mismatched, and its
                // stream is closed after the copy.
                replaceAtomically(target) { temp ->
                    openAsset(relativePath).use { input ->
                        temp.outputStream().use { output -> input.copyTo(output) }
                    }
                }
            }
        }

        // The same sweep runs after the copies, so anything outside the manifest that appeared
        // meanwhile is removed before returning.
        pruneUnexpectedEntries(destination, destination, expected.keys, required, markerName)
    }

    fun writeMarker(marker: File, fingerprint: String) {
        // The parent directory is created, or a link or file there is replaced by a real
        // directory, before the temp file is made inside it.
        marker.parentFile?.let(::ensureRootDirectory)
        if (Files.exists(marker.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isRegularFile(marker.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            deleteEntry(marker)
        }
        replaceAtomically(marker) { temp -> temp.writeText(fingerprint) }
    }

    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // A read that returns zero bytes adds nothing, and the loop stops only at end of
                // stream.
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Each byte gives two lowercase hex digits ("%02x" shows byte -1 as "ff"), so the result
        // is 64 characters, the format normalizeExpected requires.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Returns null when any path is unsafe or any digest is not 64 lowercase hex characters.
    private fun normalizeExpected(expectedDigests: Map<String, String>): LinkedHashMap<String, String>? {
        val expected = linkedMapOf<String, String>()
        // Sorting fixes the iteration order, so repair writes files in lexicographic path order.
        for ((path, digest) in expectedDigests.toSortedMap()) {
            if (!path.isSafeRelativePath() || digest.length != 64 ||
                digest.any { it !in '0'..'9' && it !in 'a'..'f' }
            ) {
                return null
            }
            expected[path] = digest
        }
        return expected
    }

    private fun inspectDirectory(
        root: File,
        directory: File,
        expectedPaths: Set<String>,
        requiredDirectories: Set<String>,
        markerName: String,
        actualFiles: MutableMap<String, String>,
    ): Boolean {
        // A null listing means the directory could not be read, and that fails the check. Sorting
        // makes the walk order stable.
        val children = directory.listFiles()?.sortedBy { it.name } ?: return false
        for (child in children) {
            val childPath = child.relativeTo(root).invariantSeparatorsPath
            // The marker is skipped only at the top level. A file with that name deeper down must
            // be in the manifest.
            if (directory == root && child.name == markerName) continue
            if (Files.isSymbolicLink(child.toPath())) return false
            if (Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                // A directory is accepted only if it is an ancestor of some manifest file. An
                // extra empty directory "tmp" makes the check false.
                if (childPath !in requiredDirectories ||
                    !inspectDirectory(root, child, expectedPaths, requiredDirectories, markerName, actualFiles)
                ) {
                    return false
                }
                continue
            }
            if (!Files.isRegularFile(child.toPath(), LinkOption.NOFOLLOW_LINKS) ||
                childPath !in expectedPaths
            ) {
                return false
            }
            // An unreadable file fails the check instead of throwing.
            val digest = runCatching { sha256(child) }.getOrNull() ?: return false
            actualFiles[childPath] = digest
        }
        return true
    }

    private fun pruneUnexpectedEntries(
        root: File,
        directory: File,
        expectedPaths: Set<String>,
        requiredDirectories: Set<String>,
        markerName: String,
    ) {
        // Unlike inspectDirectory, an unreadable directory is left alone here rather than treated
        // as a failure.
        val children = directory.listFiles() ?: return
        children.forEach { child ->
            val childPath = child.relativeTo(root).invariantSeparatorsPath
            if (directory == root && child.name == markerName) return@forEach
            when {
                Files.isSymbolicLink(child.toPath()) -> deleteEntry(child)
                Files.isDirectory(child.toPath(), LinkOption.NOFOLLOW_LINKS) -> {
                    if (childPath in requiredDirectories) {
                        pruneUnexpectedEntries(root, child, expectedPaths, requiredDirectories, markerName)
                    } else {
                        deleteEntry(child)
                    }
                }
                // Listed regular files are kept whatever their content. repair rewrites them
                // afterwards if their digest differs.
                childPath !in expectedPaths -> deleteEntry(child)
            }
        }
    }

    /**
     * For "a/b/c.txt" this adds "a" and "a/b". A top-level file adds nothing, because
     * substringBeforeLast returns "" when there is no slash.
     */
    private fun requiredDirectories(expectedPaths: Set<String>): Set<String> = buildSet {
        expectedPaths.forEach { path ->
            val parts = path.substringBeforeLast('/', "")
                .split('/')
                .filter { it.isNotEmpty() }
            var prefix = ""
            parts.forEach { segment ->
                prefix = if (prefix.isEmpty()) segment else "$prefix/$segment"
                add(prefix)
            }
        }
    }

    private fun ensureRootDirectory(directory: File) {
        // Files.delete removes a symbolic link itself, not the directory it points to.
        if (Files.isSymbolicLink(directory.toPath())) Files.delete(directory.toPath())
        if (Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS) &&
            !Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            deleteEntry(directory)
        }
        if (!directory.exists() && !directory.mkdirs()) {
            error("Unable to create librime shared directory ${directory.absolutePath}")
        }
    }

    private fun ensureParentDirectories(root: File, parent: File) {
        val relativeParent = parent.relativeTo(root).invariantSeparatorsPath
        if (relativeParent == ".") return
        var current = root
        // Each path segment from the root down is made a real directory, and any link or file in
        // the way is replaced, so later writes cannot leave the root through a link.
        relativeParent.split('/').forEach { segment ->
            current = current.resolve(segment)
            if (Files.isSymbolicLink(current.toPath())) Files.delete(current.toPath())
            if (Files.exists(current.toPath(), LinkOption.NOFOLLOW_LINKS) &&
                !Files.isDirectory(current.toPath(), LinkOption.NOFOLLOW_LINKS)
            ) {
                deleteEntry(current)
            }
            if (!current.exists() && !current.mkdir()) {
                error("Unable to create librime asset directory ${current.absolutePath}")
            }
        }
    }

    private fun resolveManagedPath(root: File, relativePath: String): File {
        val candidate = root.resolve(relativePath)
        val rootPath = root.canonicalFile.toPath()
        // canonicalFile resolves links and "..". Path.startsWith compares whole components, so
        // "/x/assets2" does not count as inside "/x/assets".
        if (!candidate.canonicalFile.toPath().startsWith(rootPath)) {
            error("Librime asset path escaped shared directory")
        }
        return candidate
    }

    private fun replaceAtomically(target: File, writer: (File) -> Unit) {
        val parent = checkNotNull(target.parentFile) {
            "Missing parent for ${target.absolutePath}"
        }
        // The temp file is created beside the target so the move stays on one file system. The
        // leading dot hides it from directory listings.
        val temp = File.createTempFile(".${target.name}.", ".tmp", parent)
        try {
            writer(temp)
            // Falls back to a plain replacing move when the atomic move fails.
            runCatching {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.getOrElse {
                Files.move(
                    temp.toPath(),
                    target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move the temp path is gone and this does nothing. After a failure
            // it removes the partial file.
            Files.deleteIfExists(temp.toPath())
        }
    }

    private fun deleteEntry(entry: File) {
        if (!Files.isSymbolicLink(entry.toPath()) &&
            Files.isDirectory(entry.toPath(), LinkOption.NOFOLLOW_LINKS)
        ) {
            // Recursion happens only for real directories, so a link to a directory is unlinked
            // without touching its target.
            entry.listFiles()?.forEach(::deleteEntry)
        }
        Files.deleteIfExists(entry.toPath())
    }

    /**
     * Blank segments, ".", "..", backslashes and absolute paths are rejected, and so are empty
     * segments from "a//b" or a trailing slash.
     */
    private fun String.isSafeRelativePath(): Boolean =
        isNotBlank() && !File(this).isAbsolute && '\\' !in this &&
            split('/').all { it.isNotBlank() && it != "." && it != ".." }
}
