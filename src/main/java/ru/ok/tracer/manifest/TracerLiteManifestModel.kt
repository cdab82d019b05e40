/*
 * Manifest variant that carries only the base model's fields, with no application id or version
 * code.
 */
package ru.ok.tracer.manifest

import java.io.Serializable

class TracerLiteManifestModel(
    override val isDisabled: Boolean,
    override val namespace: String,
    override val appToken: String,
    override val versionName: String,
    override val buildUuid: String?,
    override val environment: String
) : Serializable, BaseTracerManifestModel()
