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

class NativeSymbolsTest {
    private fun compile(source: String, library: File, vararg flags: String) {
        library.parentFile.mkdirs()
        val c = Files.createTempFile("lib", ".c").toFile().apply { writeText(source) }
        val cc = ProcessBuilder(listOf("cc", "-shared", "-fPIC", *flags, "-o", library.path, c.path)).inheritIO().start()
        assertEquals(0, cc.waitFor())
    }

    private fun collect(dir: File, server: ApiServer, extra: String = ""): Project {
        val project = configure(
            appBuild("defaultConfig { appToken = 'app'; pluginToken = 'plugin'; uploadNativeSymbols = true; " +
                    "experimentalPluginEndpoint = '${server.endpoint}'; additionalLibrariesPath = '${dir.resolve("extra")}'; $extra }"),
            dir
        )
        runTasks(project, listOf("generateTracerNativeSymbolsForRelease"))
        return project
    }

    @Test
    fun collectsAndUploadsMissingSymbols() = ApiServer().use { server ->
        val dir = Files.createTempDirectory("tracer-native").toFile()
        val libs = dir.resolve("build/intermediates/merged_native_libs/release/out/lib/x86_64")
        compile("int foo(int x) { return x + 1; }", libs.resolve("libfoo.so"))
        compile("int data = 1;", libs.resolve("libdata.so"), "-nostdlib")
        libs.resolve("notelf.so").writeText("not an ELF file")
        compile("int extra(void) { return 2; }", dir.resolve("extra/libextra.so"))

        val project = collect(dir, server)
        val stored = server.dir.resolve("nativesymbol").listFiles()!!.map { it.name }.sorted()
        assertEquals(listOf("libextra.so", "libfoo.so"), stored)
        val fooSymbols = server.dir.resolve("nativesymbol/libfoo.so").walk().single { it.isFile }
        assertTrue(fooSymbols.readText().contains(Regex("FUNC [0-9a-f]+ [0-9a-f]+ 0 foo\n")))
        val id = fooSymbols.parentFile.name
        assertTrue(project.buildDir.resolve("intermediates/tracer_symbols/libfoo.so/$id/libfoo.so.sym").isFile)
        val outputs = project.buildDir.resolve("outputs/tracer/release/syms")
        assertTrue(outputs.resolve("$id.form-data").isFile && outputs.resolve("README.txt").isFile)

        // The API has them now: nothing is uploaded again.
        fooSymbols.writeText("kept")
        runTasks(project, listOf("generateTracerNativeSymbolsForRelease"))
        assertEquals("kept", fooSymbols.readText())

        // A forced upload sends every library, the ones without usable symbols too.
        collect(dir, server, "forceUploadNativeSymbols = true")
        assertTrue(fooSymbols.readText().startsWith("MODULE Linux x86_64 $id libfoo.so"))
        assertTrue(server.dir.resolve("nativesymbol/libdata.so").isDirectory)
        assertFalse(server.dir.resolve("nativesymbol/notelf.so").exists())
    }

    @Test
    fun gradesSymbolFiles() {
        fun quality(text: String) = ParsedSymbolFile.parse(
            Files.createTempFile("sym", ".sym").toFile().apply { writeText(text) }, File("libx.so").toPath()
        ).quality
        assertEquals(ParsedSymbolFile.Quality.FULL, quality("MODULE Linux arm64 A1B20 libx.so\nFILE 0 x.c\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.CFI_ONLY, quality("MODULE Linux arm64 A1B20 libx.so\nSTACK CFI INIT 10 4\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 a1b20 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux mips A1B20 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality("MODULE Linux arm64 000 libx.so\nFUNC 10 4 0 f\n"))
        assertEquals(ParsedSymbolFile.Quality.BROKEN, quality(""))
    }
}
