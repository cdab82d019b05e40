/*
 * Gradle task that passes the configured manifest model to writeTo, which generates the Java
 * source under outDir. Marking manifest as @Input and outDir as @OutputDirectory lets Gradle skip
 * the task when neither has changed.
 */
package ru.ok.tracer.manifest

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateTracerManifestSourcesTask : DefaultTask() {
    @get:Input
    abstract val manifest: Property<BaseTracerManifestModel>

    @get:OutputDirectory
    abstract val outDir: DirectoryProperty

    @TaskAction
    fun write() {
        // get() throws if the manifest property was never set.
        val manifest = manifest.get()
        val outDir = outDir.asFile.get()
        manifest.writeTo(outDir)
    }
}
