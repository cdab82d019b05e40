/*
 * Holds one variant's fully resolved settings after defaults are applied, so only pluginToken,
 * additionalLibrariesPath and pluginEndpoint may stay null.
 */
package ru.ok.tracer.mapping_plugin

data class MergedTracerConfig(
    val isDisabled: Boolean,
    val appToken: String,
    val pluginToken: String?,
    val uploadMapping: Boolean,
    val uploadNativeSymbols: Boolean,
    val forceUploadNativeSymbols: Boolean,
    val additionalLibrariesPath: String?,
    val dontWarnOnLibraryConflicts: Boolean,
    val dontFailOnUploadFailure: Boolean,
    val pluginEndpoint: String?,
    val environment: String,
)
