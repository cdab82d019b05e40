/*
 * Parses a symbol file's header of the form MODULE Linux arch buildId name, scans the remaining
 * lines for any FUNC line, and grades the file FULL, CFI_ONLY or BROKEN. The companion's parse
 * builds the data class using top-level arch and build-id checks. The SHA-1 of the original
 * library is computed lazily, only when first read.
 */
package ru.ok.tracer.nativesym

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileReader
import java.nio.file.Path
import java.security.MessageDigest
import java.util.regex.Pattern

data class ParsedSymbolFile(
        val originalLibPath: Path,
        val quality: Quality,
        val buildId: String,
        val arch: String,
        val moduleName: String) {

    /**
     * Streams the library file in BUFFER_SIZE chunks on first access, so an I/O failure surfaces
     * here rather than in parse.
     */
    val originalLibHash: ByteArray by lazy {
        val digest = MessageDigest.getInstance("SHA-1")
        val file = originalLibPath.toFile()
        BufferedInputStream(FileInputStream(file), BUFFER_SIZE).use { stream ->
            val array = ByteArray(BUFFER_SIZE)
            // read may return fewer bytes than requested, so only readResult bytes are hashed; -1
            // ends the loop.
            var readResult = stream.read(array, 0, BUFFER_SIZE)
            while (readResult != -1) {
                digest.update(array, 0, readResult)
                readResult = stream.read(array, 0, BUFFER_SIZE)
            }
        }
        digest.digest()
    }

    fun isKnownArch(): Boolean = isKnownArch(arch)
    fun isProperBuildId(): Boolean = isProperBuildId(buildId)

    enum class Quality {
        BROKEN, CFI_ONLY, FULL
    }

    companion object {
        /**
         * Regexp to match line from new sym file
         * MODULE Linux {arch} {buildId} {libName}
         */
        val headerPattern = Pattern.compile("MODULE Linux (\\w+) ([\\w\\d]+) (\\S+)$")

        val knownValidArches = listOf("x86", "x86_64", "arm", "arm64")

        const val BUFFER_SIZE = 8 * 1024

        fun parse(path: Path, originalLibPath: Path): ParsedSymbolFile = parse(path.toFile(), originalLibPath)

        /**
         * Any exception is swallowed, including a missing file or an empty file whose null first
         * line fails the matcher. The fields then stay empty and the result is BROKEN.
         */
        fun parse(file: File, originalLibPath: Path): ParsedSymbolFile {
            var arch = ""
            var buildId = ""
            var moduleName = ""
            var hasFunc = false
            try {
                BufferedReader(FileReader(file)).use { reader ->
                    // try to parse first line `MODULE Linux {arch} {buildId} {libName}`
                    reader.readLine().let { header ->
                        val matcher = headerPattern.matcher(header)
                        if (matcher.matches()) {
                            arch = matcher.group(1)
                            buildId = matcher.group(2)
                            moduleName = matcher.group(3)
                            // check that there's at least one FUNC
                            if (reader.lineSequence().any {
                                        it.startsWith("FUNC")
                                    }) {
                                hasFunc = true
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            // Example: arch arm64 with an accepted build id but no FUNC line gives CFI_ONLY.
            val quality: Quality = if (isKnownArch(arch) && isProperBuildId(buildId)) {
                if (hasFunc) {
                    Quality.FULL
                } else {
                    Quality.CFI_ONLY
                }
            } else {
                Quality.BROKEN
            }
            return ParsedSymbolFile(originalLibPath, quality, buildId, arch, moduleName)
        }
    }
}
