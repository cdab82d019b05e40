/*
 * Extracts the dump_syms executable bundled as a classpath resource into a destination directory,
 * returning an existing copy if one is present. getOsForDumpSyms picks the resource folder and
 * output name, and extractResource copies the bytes. Non-Windows outputs get
 * DUMP_SYMS_PERMISSIONS, while Windows also extracts a companion .obj file.
 */
package ru.ok.tracer.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.Locale

@Throws(IOException::class)
fun extractDefaultDumpSymsBinary(destPath: File): File {
    val osString = getOsForDumpSyms()
    val outputFileName = if ("windows" == osString) "dump_syms.exe" else "dump_syms.bin"
    val outputFile = File(destPath, outputFileName)

    // An existing file is returned as is, so permissions and the .obj step are not repeated.
    if (outputFile.exists()) return outputFile

    val pathToResource = "dump_syms/$osString/dump_syms.bin"
    extractResource(pathToResource, outputFile)

    if ("windows" != osString) {
        Files.setPosixFilePermissions(outputFile.toPath(), DUMP_SYMS_PERMISSIONS)
    } else {
        outputFile.setExecutable(true)
        val objPathToResource = "dump_syms/$osString/dump_syms.obj"
        val objOutputFile = File(destPath, "dump_syms.obj")
        extractResource(objPathToResource, objOutputFile)
    }

    return outputFile
}

/**
 * Equivalent to rwxr-xr-x: only the owner may write, everyone may read and execute.
 */
private val DUMP_SYMS_PERMISSIONS = setOf(
    PosixFilePermission.OWNER_READ,
    PosixFilePermission.GROUP_READ,
    PosixFilePermission.OTHERS_READ,
    PosixFilePermission.OWNER_WRITE,
    PosixFilePermission.OWNER_EXECUTE,
    PosixFilePermission.GROUP_EXECUTE,
    PosixFilePermission.OTHERS_EXECUTE,
)

@Throws(IOException::class)
private fun extractResource(pathToResource: String, outputFile: File) {
    // A missing resource makes the !! throw NullPointerException rather than IOException; use
    // closes both streams.
    object {}.javaClass.classLoader.getResourceAsStream(pathToResource)!!.use { binStream ->
        FileOutputStream(outputFile).use { outStream ->
            binStream.copyTo(outStream)
        }
    }
}

@Throws(IOException::class)
private fun getOsForDumpSyms(): String {
    // For example, "Mac OS X" lowercases to "mac os x" and maps to "macos".
    val osProp = System.getProperty("os.name").lowercase(Locale.getDefault())
    return when {
        osProp.startsWith("windows") -> "windows"
        osProp.startsWith("mac") -> "macos"
        osProp.startsWith("linux") -> "linux"
        else -> throw IOException("Cannot extract dump_syms, unexpected os.name: $osProp")
    }
}
