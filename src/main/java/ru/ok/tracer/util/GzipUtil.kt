/*
 * Gzips a whole file into an in-memory byte array; the Path overload delegates to the File one.
 */
package ru.ok.tracer.util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.util.zip.GZIPOutputStream

fun getGzip(file: File): ByteArray {
    val baos = ByteArrayOutputStream()
    // The gzip stream closes before toByteArray, so its trailer is included.
    GZIPOutputStream(baos).use { outS -> FileInputStream(file).use { inS -> inS.copyTo(outS) } }
    return baos.toByteArray()
}

fun getGzip(path: Path) = getGzip(path.toFile())
