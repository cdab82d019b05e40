/*
 * Checks how tracer settings from defaultConfig, flavors, build types and their combinations merge
 * per variant, and what a disabled variant gets. It also checks which compileOnly dependencies the
 * plugin adds and how a missing appToken is reported.
 */
package ru.ok.tracer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.gradle.api.Project
import ru.ok.tracer.host.runTasks
import ru.ok.tracer.mapping_plugin.NO_APP_TOKEN
import ru.ok.tracer.mapping_plugin.NULL_UUID
import java.util.Properties

class SettingsTest {
    /**
     * Runs the variant's resValues task, e.g. freeRelease gives generateFreeReleaseResValues. It
     * reads name and value pairs from the XML with a regex, so <string
     * name="tracer_environment">staging</string> gives tracer_environment to staging.
     */
    private fun Project.resValues(variant: String): Map<String, String> {
        val task = tasks.getByName("generate${variant.replaceFirstChar(Char::titlecase)}ResValues")
        runTasks(this, listOf(task.name))
        val xml = task.outputs.files.singleFile.resolve("values/gradleResValues.xml").readText()
        return Regex("name=\"(\\w+)\"[^>]*>([^<]*)<").findAll(xml).associate { it.groupValues[1] to it.groupValues[2] }
    }

    @Test
    fun mergesConfigsByPriorityAndDisabledWins() {
        val project = configure(appBuild(
            tracer = """
                defaultConfig { appToken = 'defaultToken'; environment = 'defaultEnv' }
                free { appToken = 'freeToken' }
                release { appToken = 'releaseToken'; disabled = false }
                freeRelease { environment = 'freeReleaseEnv' }
                paid { disabled = true }
            """,
            android = "flavorDimensions 'tier'; productFlavors { free { dimension 'tier' }; paid { dimension 'tier' } }"
        ))

        // freeRelease takes its token from release over free, and its environment from freeRelease
        // over defaultConfig.
        val freeRelease = project.resValues("freeRelease")
        assertEquals("releaseToken", freeRelease["tracer_app_token"])
        assertEquals("freeReleaseEnv", freeRelease["tracer_environment"])
        assertEquals("false", freeRelease["tracer_is_disabled"])
        assertTrue(freeRelease["tracer_mapping_uuid"] != NULL_UUID)
        // freeDebug matches no release config, so free's token and defaultConfig's environment
        // apply.
        val freeDebug = project.resValues("freeDebug")
        assertEquals("freeToken", freeDebug["tracer_app_token"])
        assertEquals("defaultEnv", freeDebug["tracer_environment"])
        // An unminified variant gets no UUID.
        assertEquals(NULL_UUID, freeDebug["tracer_mapping_uuid"])

        // Disabled in a lower-priority config wins: fixed token, no UUID, no upload task, but the generated files stay.
        val paidRelease = project.resValues("paidRelease")
        assertEquals("true", paidRelease["tracer_is_disabled"])
        assertEquals(NO_APP_TOKEN, paidRelease["tracer_app_token"])
        assertEquals(NULL_UUID, paidRelease["tracer_mapping_uuid"])
        assertNull(project.tasks.findByName("uploadTracerMappingForPaidRelease"))
        assertTrue(project.tasks.findByName("uploadTracerMappingForFreeRelease") != null)
        runTasks(project, listOf("generateTracerManifestSourcesForPaidRelease"))
        val source = project.generated("source/tracerManifest/paidRelease/com/example/app/TracerApplicationManifest.java")
        // return true; is isDisabled, and return null; is buildUuid, whose missing value $S writes
        // as null.
        assertTrue(source.contains("return true;") && source.contains("return null;") && source.contains(NO_APP_TOKEN))
    }

    @Test
    fun addsCompileOnlyDependencies() {
        val project = configure(appBuild("defaultConfig { appToken = 'token' }"))
        // The expected manifest version is read from the plugin's properties resource on the test
        // classpath.
        val version = Properties().apply { load(SettingsTest::class.java.classLoader.getResourceAsStream("ru.ok.tracer.plugin.properties")) }
            .getProperty("ru.ok.tracer.manifest.version")
        val dependencies = project.configurations.getByName("compileOnly").dependencies.map { "${it.group}:${it.name}:${it.version}" }
        // Order is part of the check; androidx.annotation supplies the NonNull and Nullable used
        // by the generated source.
        assertEquals(listOf("ru.ok.tracer:tracer-manifest:$version", "androidx.annotation:annotation:1.3.0"), dependencies)
    }

    @Test
    fun failsWithoutAppTokenNamingCheckedConfigs() {
        // The only config set is debug, and it holds a pluginToken but no appToken, so configuring
        // the project throws.
        val error = runCatching { configure(appBuild("debug { pluginToken = 'token' }")) }.exceptionOrNull()
        // The wanted message may sit on a wrapping exception or any cause, so every message in the
        // cause chain is searched.
        val messages = generateSequence(error) { it.cause }.mapNotNull { it.message }.toList()
        // The list of checked configs is matched exactly as the plugin writes it, with the
        // repeated debug and the empty name.
        assertTrue(messages.toString(), messages.any { it.contains("appToken is null. Checked configs are debug, debug, , defaultConfig") })
    }
}
