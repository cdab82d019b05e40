/*
 * Runs the manifest source and resource tasks on an application build and on a library build, then
 * checks the generated Java text and the ServiceLoader provider file for each.
 */
package ru.ok.tracer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.tracer.host.runTasks

class ManifestTest {
    @Test
    fun writesApplicationManifestSourceAndServiceFile() {
        val project = configure(appBuild("defaultConfig { appToken = 'appToken'; environment = 'staging' }"))
        runTasks(project, listOf("generateTracerManifestSourcesForRelease", "generateTracerManifestResourcesForRelease"))

        val source = project.generated("source/tracerManifest/release/com/example/app/TracerApplicationManifest.java")
        assertTrue(source.contains("public final class TracerApplicationManifest implements TracerManifest"))
        // The expected literals come from appBuild: applicationId, namespace, versionName,
        // versionCode 3 and the two tracer values. return false; comes from isDisabled, since
        // disabled is unset.
        listOf("\"com.example.app.id\"", "\"com.example.app\"", "\"3.0\"", "(long) 3", "\"appToken\"", "\"staging\"", "return false;")
            .forEach { assertTrue(it, source.contains(it)) }
        // The build UUID changes on every run, so only its shape is checked: 36 lowercase hex
        // digits and dashes, as in a textual UUID.
        assertTrue(Regex("buildUuid\\(\\) \\{\\s+return \"[0-9a-f-]{36}\";").containsMatchIn(source))
        // assertEquals on the whole file means the provider file holds just the class name, with
        // no trailing newline.
        assertEquals(
            "com.example.app.TracerApplicationManifest",
            project.generated("resources/tracerManifest/release/META-INF/services/ru.ok.tracer.manifest.TracerManifest")
        )
    }

    @Test
    fun writesLibraryManifestWithProjectVersion() {
        val project = configure("""
            apply plugin: 'com.android.library'
            apply plugin: 'ru.ok.tracer'
            version = '2.5.1'
            android { namespace 'com.example.lib'; compileSdk 33 }
            tracer { defaultConfig { appToken = 'libToken' } }
        """.trimIndent())
        runTasks(project, listOf("generateTracerManifestSourcesForDebug", "generateTracerManifestResourcesForDebug"))

        val source = project.generated("source/tracerManifest/debug/com/example/lib/TracerLibraryManifest.java")
        assertTrue(source.contains("public final class TracerLibraryManifest implements TracerLiteManifest"))
        // The project version 2.5.1 comes out as versionName for a library.
        assertTrue(source.contains("return \"2.5.1\";") && source.contains("return \"libToken\";"))
        // A library manifest has neither applicationId nor longVersionCode.
        assertTrue(!source.contains("applicationId") && !source.contains("longVersionCode"))
        assertEquals(
            "com.example.lib.TracerLibraryManifest",
            project.generated("resources/tracerManifest/debug/META-INF/services/ru.ok.tracer.manifest.TracerLiteManifest")
        )
    }
}
