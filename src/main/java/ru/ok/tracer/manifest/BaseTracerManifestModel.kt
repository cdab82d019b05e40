/*
 * Sealed, serializable model of the build's manifest settings, which writeTo turns into one
 * generated Java source file.
 */
package ru.ok.tracer.manifest

import com.squareup.javapoet.JavaFile
import java.io.File
import java.io.Serializable

sealed class BaseTracerManifestModel : Serializable {
    abstract val isDisabled: Boolean
    abstract val namespace: String
    abstract val appToken: String
    abstract val versionName: String
    abstract val buildUuid: String?
    abstract val environment: String

    fun writeTo(srcDir: File) {
        // The namespace becomes the Java package, so JavaPoet writes the file under srcDir in that
        // package's matching subdirectories.
        val javaFile = JavaFile.builder(namespace, createManifestSpec()).build()
        javaFile.writeTo(srcDir)
    }
}
