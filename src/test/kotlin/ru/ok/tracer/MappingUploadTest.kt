/*
 * Uploads a small mapping to a local API server and checks what the server stored against the
 * build's generated manifest, then checks how an unreachable or refusing endpoint fails the task.
 */
package ru.ok.tracer

import org.gradle.api.Project
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ok.tracer.host.runTasks
import java.net.ServerSocket
import java.util.Properties

class MappingUploadTest {
    private val mapping = "com.example.Foo -> a:\n    void bar() -> b\n"

    /**
     * The mapping is written where the release upload task picks it up. The manifest sources task
     * runs first, so the buildUuid the tests read from the generated source is the one that was
     * uploaded.
     */
    private fun upload(endpoint: String, extra: String = ""): Project {
        val project = configure(appBuild("defaultConfig { appToken = 'app'; pluginToken = 'plugin'; experimentalPluginEndpoint = '$endpoint'; $extra }"))
        project.buildDir.resolve("outputs/mapping/release").apply { mkdirs() }.resolve("mapping.txt").writeText(mapping)
        runTasks(project, listOf("generateTracerManifestSourcesForRelease", "uploadTracerMappingForRelease"))
        return project
    }

    @Test
    fun uploadsMappingWithBuildValues() = ApiServer().use { server ->
        val project = upload(server.endpoint)

        val source = project.generated("source/tracerManifest/release/com/example/app/TracerApplicationManifest.java")
        val buildUuid = Regex("buildUuid\\(\\) \\{\\s+return \"([0-9a-f-]+)\"").find(source)!!.groupValues[1]
        // The server stores under package and UUID, so finding the file here proves the upload and
        // the manifest used the same UUID.
        val stored = server.dir.resolve("mapping/com.example.app.id/$buildUuid")
        assertEquals(mapping, stored.resolve("mapping.txt").readText())
        val fields = Properties().apply { stored.resolve("upload.properties").reader().use(::load) }
        // The tokens are not among the stored fields, so exactly these four remain.
        assertEquals(mapOf("versionName" to "3.0", "versionCode" to "3", "package" to "com.example.app.id", "buildUuid" to buildUuid), fields)
        val saved = project.buildDir.resolve("outputs/tracer/release/mapping")
        // The request body is kept on disk, next to a README that names the full upload URL.
        assertTrue(saved.resolve("mapping.form-data").isFile)
        assertTrue(saved.resolve("README.txt").readText().contains("${server.endpoint}/api/mapping/upload"))
    }

    @Test
    fun failedUploadFailsTheTaskUnlessDontFailOnUploadFailure() {
        // Binding port 0 takes a free port, and closing the socket at once leaves nothing
        // listening, so the upload's connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(runCatching { upload("http://127.0.0.1:$closedPort") }.isFailure)

        ApiServer().use { server ->
            val refused = runCatching { upload("${server.endpoint}/missing") }.exceptionOrNull()
            assertTrue(refused?.message, refused!!.message!!.startsWith("Can't upload mapping. Reason: HTTP/1.1 404"))
            // With dontFailOnUploadFailure, the same 404 no longer throws, and the form data is
            // still written.
            val project = upload("${server.endpoint}/missing", "dontFailOnUploadFailure = true")
            assertTrue(project.buildDir.resolve("outputs/tracer/release/mapping/mapping.form-data").isFile)
        }
    }
}
