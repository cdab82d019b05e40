/*
 * Gradle task that writes a service-loader registration file: under outDir/META-INF/services, a
 * file named after the model's superInterfaceName holds its generatedClassName. Because manifest
 * is an @Input, Gradle reruns the task when the serialized model changes.
 */
package ru.ok.tracer.manifest

import org.gradle.api.DefaultTask
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateTracerManifestResourcesTask : DefaultTask() {
    @get:Input
    abstract val manifest: Property<BaseTracerManifestModel>

    @get:OutputDirectory
    abstract val outDir: DirectoryProperty

    @TaskAction
    fun write() {
        val manifest = manifest.get()
        val file = outDir.asFile.get()
        val outFile = file.resolve("META-INF/services/" + manifest.superInterfaceName)
        // mkdirs creates META-INF/services on the first run, and writeText replaces any earlier
        // contents of the file.
        outFile.parentFile.mkdirs()
        outFile.writeText(manifest.generatedClassName)
    }
}
