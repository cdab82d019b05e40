/*
 * Checks arch and build-id strings for ParsedSymbolFile; JvmName exposes them to Java under the
 * ParsedSymbolFileKt class.
 */
@file:JvmName("ParsedSymbolFileKt")

package ru.ok.tracer.nativesym

private val validHex = "0123456789ABCDEF".toCharArray()

internal fun isKnownArch(arch: String): Boolean = arch in ParsedSymbolFile.knownValidArches

/**
 * Lowercase hex fails, and an id made only of zeroes, such as 0000, fails.
 */
internal fun isProperBuildId(buildId: String): Boolean {
    var allZeroes = true
    var allValidHex = true
    for (ch in buildId) {
        allZeroes = allZeroes and (ch == '0')
        allValidHex = allValidHex and (ch in validHex)
    }
    return !allZeroes && allValidHex
}
