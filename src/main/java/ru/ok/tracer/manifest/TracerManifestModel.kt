/*
 * Full manifest variant that adds the application id and an integer version code to the base
 * fields; buildUuid may still be null.
 */
package ru.ok.tracer.manifest

import java.io.Serializable

class TracerManifestModel(
    override val isDisabled: Boolean,
    val applicationId: String,
    override val namespace: String,
    override val appToken: String,
    override val versionName: String,
    val versionCode: Int,
    override val buildUuid: String?,
    override val environment: String
) : Serializable, BaseTracerManifestModel()
