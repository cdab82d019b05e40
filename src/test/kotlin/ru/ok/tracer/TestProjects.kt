package ru.ok.tracer

import org.gradle.api.Project
import ru.ok.tracer.host.configureProject
import java.io.File
import java.nio.file.Files

/** An application build with a minified release, the given `tracer {}` block and more `android {}` settings. */
fun appBuild(tracer: String, android: String = "") = """
    apply plugin: 'com.android.application'
    apply plugin: 'ru.ok.tracer'
    android {
        namespace 'com.example.app'
        compileSdk 33
        defaultConfig { applicationId 'com.example.app.id'; versionCode 3; versionName '3.0' }
        buildTypes { release { minifyEnabled true } }
        $android
    }
    tracer { $tracer }
""".trimIndent()

/** Writes [buildGradle] into a new project folder and configures it through the host example. */
fun configure(buildGradle: String, dir: File = Files.createTempDirectory("tracer-test").toFile()): Project {
    dir.resolve("build.gradle").writeText(buildGradle)
    return configureProject(dir)
}

/** A file that the plugin generated under build/generated. */
fun Project.generated(path: String) = buildDir.resolve("generated/$path").readText()

/** The stand-in upload API, started as a user starts it, storing under [dir]. */
class ApiServer : AutoCloseable {
    val dir: File = Files.createTempDirectory("tracer-api").toFile()
    private val process = ProcessBuilder("java", "stubs/tracer-api/TracerApiServer.java", "0", dir.path)
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val endpoint = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine()

    override fun close() = process.destroy()
}
