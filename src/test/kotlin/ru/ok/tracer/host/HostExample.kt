package ru.ok.tracer.host

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipFile
import kotlin.system.exitProcess

/**
 * The host example: does the part of Gradle's launcher, which no registry serves, so that a build that applies
 * this plugin runs in-process. Usage: `main(projectDir, task...)`.
 */
fun main(args: Array<String>) {
    val status = try {
        runTasks(configureProject(File(args[0])), args.drop(1))
        0
    } catch (e: Throwable) {
        generateSequence(e) { it.cause }.forEach { System.err.println("${it.javaClass.name}: ${it.message}") }
        1
    }
    // Gradle leaves threads running, so the JVM is ended here.
    exitProcess(status)
}

/** Builds a real Project on [dir], applies its build.gradle and evaluates it, as Gradle would. */
fun configureProject(dir: File): Project {
    val projectDir = dir.absoluteFile
    linkGradleModules
    val project = ProjectBuilder.builder()
        .withProjectDir(projectDir)
        .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
        .build()
    project.apply(mapOf("from" to projectDir.resolve("build.gradle")))
    (project as ProjectInternal).evaluate()
    return project
}

/** Runs each named task's actions in order. */
fun runTasks(project: Project, taskNames: List<String>) {
    for (name in taskNames) {
        val task = project.tasks.getByName(name)
        println("> Task :$name")
        task.actions.forEach { it.execute(task) }
    }
}

/**
 * Gradle finds its modules by jar file name, which the one redistributed gradle-api jar lacks: a link named after
 * each module, and after each jar that a module needs at runtime, points at that jar.
 */
private val linkGradleModules: Unit by lazy {
    val apiJar = File(ProjectBuilder::class.java.protectionDomain.codeSource.location.toURI())
    val linkDir = Files.createTempDirectory("gradle-modules")
    val names = ZipFile(apiJar).use { zip ->
        zip.entries().toList().filter { it.name.matches(Regex("gradle-.*-classpath\\.properties")) }.flatMap { entry ->
            val properties = Properties().apply { zip.getInputStream(entry).use(::load) }
            val runtime = properties.getProperty("runtime").orEmpty().split(',').filter { it.isNotEmpty() }
            runtime + (entry.name.removeSuffix("-classpath.properties") + "-8.5.jar")
        }
    }
    val links = names.distinct().map { Files.createSymbolicLink(linkDir.resolve(it), apiJar.toPath()) }
    System.setProperty("java.class.path", (listOf(System.getProperty("java.class.path")) + links).joinToString(File.pathSeparator))
    Unit
}
