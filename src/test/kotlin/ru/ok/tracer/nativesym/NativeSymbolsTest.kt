/*
 * Builds real shared libraries with the system C compiler, lets the release native symbols task
 * dump and upload them to a local API server, and checks what is stored, kept locally or not sent.
 * The last test grades symbol texts directly. collect reuses its dir, so a later run on the same
 * folder sees the earlier build's outputs and the server's stored files.
 */
package ru.ok.tracer.nativesym

import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.tracer.ApiServer
import ru.ok.tracer.appBuild
import ru.ok.tracer.configure
import ru.ok.tracer.host.runTasks
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

class NativeSymbolsTest {
    /**
     * Needs cc on the PATH; the test fails unless the compiler exits with 0.
     */
    private fun compile(source: String, library: File, vararg flags: String) {
        library.parentFile.mkdirs()
        val c = Files.createTempFile("lib", ".c").toFile().apply { writeText(source) }
        val cc = ProcessBuilder(listOf("cc", "-shared", "-fPIC", *flags, "-o", library.path, c.path)).inheritIO().start()
        assertEquals(0, cc.waitFor())
    }

    /**
     * Builds the project in dir itself with additionalLibrariesPath at dir/extra, and setUp may
     * change the task's properties before its actions run.
     */
    private fun collect(dir: File, endpoint: String, extra: String = "", setUp: (CollectSymbolsTask) -> Unit = {}): Project {
        val project = configure(
            appBuild("defaultConfig { appToken = 'app'; pluginToken = 'plugin'; uploadNativeSymbols = true; " +
                    "experimentalPluginEndpoint = '$endpoint'; additionalLibrariesPath = '${dir.resolve("extra")}'; $extra }"),
            dir
        )
        setUp(project.tasks.getByName("generateTracerNativeSymbolsForRelease") as CollectSymbolsTask)
        runTasks(project, listOf("generateTracerNativeSymbolsForRelease"))
        return project
    }

    private fun projectWithLibrary(): File {
        val dir = Files.createTempDirectory("tracer-native").toFile()
        // The library sits right under the variant's merged native libs folder, not under an ABI
        // subfolder as in the first test.
        compile("int foo(int x) { return x + 1; }", dir.resolve("build/intermediates/merged_native_libs/release/libfoo.so"))
        dir.resolve("extra").mkdirs()
        return dir
    }

    @Test
    fun collectsAndUploadsMissingSymbols() = ApiServer().use { server ->
        val dir = Files.createTempDirectory("tracer-native").toFile()
        val libs = dir.resolve("build/intermediates/merged_native_libs/release/out/lib/x86_64")
        compile("int foo(int x) { return x + 1; }", libs.resolve("libfoo.so"))
        // With -nostdlib and only a data symbol, libdata.so is an ELF library with no functions,
        // while notelf.so is not ELF at all.
        compile("int data = 1;", libs.resolve("libdata.so"), "-nostdlib")
        libs.resolve("notelf.so").writeText("not an ELF file")
        compile("int extra(void) { return 2; }", dir.resolve("extra/libextra.so"))

        val project = collect(dir, server.endpoint)
        val dumpSyms = project.buildDir.resolve("intermediates/tracer_dump_syms_binary/dump_syms.bin").toPath()
        // The dump_syms binary the task extracts must be executable for owner, group and others.
        assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(dumpSyms)))
        val stored = server.dir.resolve("nativesymbol").listFiles()!!.map { it.name }.sorted()
        // Only libextra and libfoo are uploaded here; libdata.so lacks usable symbols and
        // notelf.so is skipped.
        assertEquals(listOf("libextra.so", "libfoo.so"), stored)
        val fooSymbols = server.dir.resolve("nativesymbol/libfoo.so").walk().single { it.isFile }
        // A Breakpad FUNC record: address, size, parameter size 0, then the name foo.
        assertTrue(fooSymbols.readText().contains(Regex("FUNC [0-9a-f]+ [0-9a-f]+ 0 foo\n")))
        // The folder under the library name is its libUid, the same ID that names the local
        // symbols folder and the form-data file.
        val id = fooSymbols.parentFile.name
        assertTrue(project.buildDir.resolve("intermediates/tracer_symbols/libfoo.so/$id/libfoo.so.sym").isFile)
        val outputs = project.buildDir.resolve("outputs/tracer/release/syms")
        assertTrue(outputs.resolve("$id.form-data").isFile && outputs.resolve("README.txt").isFile)

        // The API has them now: nothing is uploaded again.
        fooSymbols.writeText("kept")
        runTasks(project, listOf("generateTracerNativeSymbolsForRelease"))
        assertEquals("kept", fooSymbols.readText())

        // A forced upload sends every library, the ones without usable symbols too.
        collect(dir, server.endpoint, "forceUploadNativeSymbols = true")
        // The forced run replaced kept with a fresh file that starts with the Breakpad MODULE
        // line: OS, architecture, ID and name.
        assertTrue(fooSymbols.readText().startsWith("MODULE Linux x86_64 $id libfoo.so"))
        assertTrue(server.dir.resolve("nativesymbol/libdata.so").isDirectory)
        // Even a forced run finds nothing to upload in a file that is not ELF.
        assertFalse(server.dir.resolve("nativesymbol/notelf.so").exists())
    }

    @Test
    fun refusedUploadFailsTheTaskUnlessDontFailOnUploadFailure() = ApiServer().use { server ->
        val dir = projectWithLibrary()
        val refused = runCatching { collect(dir, "${server.endpoint}/missing") }.exceptionOrNull()
        // The exists request comes first and already meets the 404, so nothing is uploaded.
        assertTrue(refused?.message, refused!!.message!!.contains("nativesymbol/exists failed. Reason: HTTP/1.1 404"))
        val project = collect(dir, "${server.endpoint}/missing", "dontFailOnUploadFailure = true")
        // With the flag set, the task finishes and still writes its README.
        assertTrue(project.buildDir.resolve("outputs/tracer/release/syms/README.txt").isFile)
    }

    /**
     * The two-minute limit turns a hang, such as dump_syms blocking on an error stream nobody
     * reads, into a test failure.
     */
    @Test(timeout = 120_000)
    fun keepsSymbolsWithoutUploadingWhenUploadCollectedIsOff() = ApiServer().use { server ->
        val dir = projectWithLibrary()
        // A dump_syms that writes many warnings to its error stream.
        val noisyDumpSyms = dir.resolve("dump_syms").apply {
            // Writes a million bytes of warning lines to standard error, then runs the real
            // dump_syms on its first argument.
            writeText("#!/bin/sh\nyes warning | head -c 1000000 >&2\nexec '${File("stubs/dump_syms/linux/dump_syms.bin").absolutePath}' \"\$1\"\n")
            setExecutable(true)
        }
        val project = collect(dir, server.endpoint) {
            it.uploadCollected.set(false)
            it.dumpSymsBinary.set(noisyDumpSyms)
        }
        // With one library, the outputs hold two entries: its form-data file and the README, as in
        // the first test.
        assertEquals(2, project.buildDir.resolve("outputs/tracer/release/syms").list()!!.size)
        // Nothing was uploaded, so the server never created its nativesymbol folder.
        assertFalse(server.dir.resolve("nativesymbol").exists())
    }

    @Test
    fun gradesSymbolFiles() {
        // Writes the text into a temporary .sym file and parses it against the library path
        // libx.so.
        fun quality(text: String) = ParsedSymbolFile.parse(
            Files.createTempFile("sym", ".sym").toFile().apply { writeText(text) }, File("libx.so").toPath()
        ).quality
        // FILE and FUNC records grade FULL, while a file with only STACK CFI records grades
        // CFI_ONLY.
        assertEquals(ParsedSymbolFile.Quality.FULL, quality("MODULE Linux arm64 A1B20 libx.so\nFILE 0 x.c\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.CFI_ONLY, quality("MODULE Linux arm64 A1B20 libx.so\nSTACK CFI INIT 10 4\n"))
        // A lowercase build ID makes the file BROKEN, and isProperBuildId rejects it too. An
        // unknown arch such as mips, an all-zero ID or an empty file also grade BROKEN.
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 a1b20 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux mips A1B20 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 000 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality(""))
    }
}
