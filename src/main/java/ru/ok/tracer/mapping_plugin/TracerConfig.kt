package ru.ok.tracer.mapping_plugin

/**
 * Generated equals, hashCode and copy consider only name; the settings in the body are ignored by
 * them.
 */
data class TracerConfig(
    val name: String
) {
    /**
     * Each setting starts as null, so unset stays distinct from an explicit false.
     */
    var isDisabled: Boolean? = null
    var appToken: String? = null
    var pluginToken: String? = null
    var uploadMapping: Boolean? = null
    var uploadNativeSymbols: Boolean? = null
    var forceUploadNativeSymbols: Boolean? = null
    var additionalLibrariesPath: String? = null
    var dontFailOnUploadFailure: Boolean? = null
    var dontWarnOnLibraryConflicts: Boolean? = null
    var experimentalPluginEndpoint: String? = null
    var environment: String? = null
}
