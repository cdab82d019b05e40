/*
 * Names a symbol upload by file and build id, optionally with its parse result.
 */
package ru.ok.tracer.nativesym

data class SymbolUploadEntry(
        val filename: String,
        val buildId: String,
        val parseResult: ParsedSymbolFile? = null) {

    override fun toString(): String = "$filename:$buildId"
}
