/*
 * Merges named Gradle configurations into one MergedTracerConfig for an Android build variant.
 * resolveConfig gets an ordered list of names, looks each up while skipping names with no entry,
 * and takes each setting from the first config in that order where it is non-null, else a fixed
 * default. Only appToken has no default, and its absence aborts resolution.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.gradle.api.BaseVariant
import org.gradle.api.NamedDomainObjectContainer

data class TracerConfig(
    val name: String
) {
    /**
     * Null means unset, so a lower-priority config can supply the value during resolveConfig.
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

fun resolveConfig(variant: BaseVariant, configs: NamedDomainObjectContainer<TracerConfig>): MergedTracerConfig {
    val configNames = getPriorityConfigNames(variant)
    val priorityConfigs = configNames.mapNotNull(configs::findByName)

    // Unlike the other settings, this is an OR across all matched configs: one true anywhere wins,
    // even below an explicit false.
    val isDisabled = priorityConfigs.any { it.isDisabled == true }
    val appToken = priorityConfigs.find { it.appToken }
    val pluginToken = priorityConfigs.find { it.pluginToken }
    // An explicit false counts as a value: uploadMapping = false on the variant config with true
    // on defaultConfig yields false.
    val uploadMapping = priorityConfigs.find { it.uploadMapping } ?: true
    val uploadNativeSymbols = priorityConfigs.find { it.uploadNativeSymbols } ?: false
    val forceUploadNativeSymbols = priorityConfigs.find { it.forceUploadNativeSymbols } ?: false
    val additionalLibrariesPath = priorityConfigs.find{ it.additionalLibrariesPath }
    val dontWarnOnLibraryConflicts = priorityConfigs.find { it.dontWarnOnLibraryConflicts } ?: false
    val dontFailOnUploadFailure = priorityConfigs.find { it.dontFailOnUploadFailure } ?: false
    val experimentalPluginEndpoint = priorityConfigs.find { it.experimentalPluginEndpoint }
    val environment = priorityConfigs.find { it.environment } ?: variant.name

    if (appToken == null) {
        throw IllegalStateException("appToken is null. Checked configs are ${configNames.joinToString()}")
    }

    return MergedTracerConfig(
        isDisabled,
        appToken,
        pluginToken,
        uploadMapping,
        uploadNativeSymbols,
        forceUploadNativeSymbols,
        additionalLibrariesPath,
        dontWarnOnLibraryConflicts,
        dontFailOnUploadFailure,
        experimentalPluginEndpoint,
        environment
    )
}

/**
 * A repeated name only repeats a lookup, so it never changes a result.
 */
private fun getPriorityConfigNames(variant: BaseVariant) = buildList {
    // Priority
    // 1) Variant name
    // 2) Build type name
    // 3) Product flavor name
    // 4) Product flavor names
    // 5) Default config name

    add(variant.name)
    add(variant.buildType.name)
    add(variant.flavorName)
    addAll(variant.productFlavors.map { it.name })
    add("defaultConfig")
}

/**
 * Takes a value extractor rather than a predicate and returns the first non-null value it yields
 * in list order, or null.
 */
private inline fun <T> List<TracerConfig>.find(extractor: (TracerConfig) -> T?): T? {
    forEach {
        val extracted = extractor(it)
        if (extracted != null) {
            return extracted
        }
    }
    return null
}
