/*
 * Adds a "tracer" configuration container to a Gradle project and, once the Android application or
 * library plugin is applied, wires every build variant. For each variant it resolves the config,
 * picks the app token and an optional build UUID, writes resValues (application variants only) and
 * builds a manifest model that feeds two generator tasks, one for Java resources and one for
 * sources. When the variant is enabled, it can create a mapping-upload task and a native-symbol
 * task, and each runs after the variant's bundle, package or assemble task. The mapping upload
 * builds a gzipped multipart body, saves it with a README for manual retry, then posts the saved
 * file. The logger and properties fields are set in apply and must be set before hook runs.
 */
package ru.ok.tracer.mapping_plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.BaseExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.ApplicationVariant
import com.android.build.gradle.api.BaseVariant
import com.android.build.gradle.api.LibraryVariant
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties
import java.util.concurrent.TimeUnit
import org.apache.http.HttpEntity
import org.apache.http.HttpStatus
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import org.apache.http.entity.mime.HttpMultipartMode
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.InputStreamBody
import org.apache.http.impl.NoConnectionReuseStrategy
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.util.EntityUtils
import org.gradle.api.DomainObjectSet
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.logging.Logger
import ru.ok.tracer.manifest.BaseTracerManifestModel
import ru.ok.tracer.manifest.GenerateTracerManifestResourcesTask
import ru.ok.tracer.manifest.GenerateTracerManifestSourcesTask
import ru.ok.tracer.manifest.TracerLiteManifestModel
import ru.ok.tracer.manifest.TracerManifestModel
import ru.ok.tracer.nativesym.CollectSymbolsTask
import ru.ok.tracer.util.TimeUUIDGenerator
import ru.ok.tracer.util.getGzip

/**
 * Base URL used when the config gives no pluginEndpoint; "/api/mapping/upload" is appended to it
 * for both the upload and the README commands.
 */
private const val DEFAULT_PLUGIN_ENDPOINT = "https://plugin-api.apptracer.ru"
/**
 * Set on every multipart body, so the saved form-data file and the Content-Type taken from the
 * entity name the same boundary.
 */
const val MULTIPART_BOUNDARY = "d8U50vdo6XUpSYV-rY5SpIRrBQPNax0eRT6jEK4h"
/**
 * Written into the tracer_mapping_uuid resValue whenever buildUuid is null, that is, for disabled
 * or non-minified variants.
 */
const val NULL_UUID = "00000000-0000-0000-0000-000000000000"
/**
 * Token that hookVariant uses for disabled variants instead of the configured appToken.
 */
const val NO_APP_TOKEN = "0000000000000000000000000000000000000000000"

/**
 * Returns curl and wget commands that post the given file as a raw body with the given
 * Content-Type; a null contentType is printed as "null". persistEntity passes the bare file name
 * because the README sits beside that file, while the failure warning passes the full path.
 */
fun generateReadmeForManualUpload(
    uri: String,
    filename: String,
    contentType: ContentType?
) = """
    You can upload mapping file to Tracer manually using CURL:

    > curl $uri --data-binary @$filename -H "Content-Type: $contentType"

    Or alternatively using WGET:

    > wget $uri -q -O- --post-file=$filename --header="Content-Type: $contentType"
""".trimIndent()

/**
 * Gradle entry point; apply stores the logger and properties that hook and the task actions read
 * later, so hook can only run after apply.
 */
@Suppress("LocalVariableName")
class TracerUploadMappingPlugin : Plugin<Project> {

    companion object {
        /**
         * Name of the saved multipart body inside the variant's output directory, used both when
         * writing it and in the fallback instructions.
         */
        private const val FORM_DATA_FILENAME = "mapping.form-data"
    }

    private lateinit var logger: Logger
    private lateinit var properties: Properties

    override fun apply(project: Project) {
        val tracerConfigs = project.container(TracerConfig::class.java)
        project.extensions.add("tracer", tracerConfigs)

        // Loads the properties bundled on the plugin's classpath; hook reads only the manifest
        // module version from them.
        properties = Properties().apply {
            load(TracerUploadMappingPlugin::class.java.classLoader
                .getResourceAsStream("ru.ok.tracer.plugin.properties"))
        }

        logger = project.logger
        logger.debug("Apply tracer plugin")

        // withPlugin fires whether the Android plugin is applied before or after this one, so the
        // order of plugins in the build script does not matter.
        project.pluginManager.withPlugin("com.android.application") {
            hook(project, tracerConfigs)
        }
        project.pluginManager.withPlugin("com.android.library") {
            hook(project, tracerConfigs)
        }
    }

    private fun hook(project: Project, configs: NamedDomainObjectContainer<TracerConfig>) {
        // If the key is absent this is null and the dependency string ends with "null".
        val manifestModuleVersion = properties["ru.ok.tracer.manifest.version"]
        project.dependencies.add("compileOnly", "ru.ok.tracer:tracer-manifest:${manifestModuleVersion}")
        project.dependencies.add("compileOnly", "androidx.annotation:annotation:1.3.0")
        logger.debug("added dependency compileOnly(\"ru.ok.tracer:tracer-manifest:$manifestModuleVersion\")")

        // The android extension must be an AppExtension or LibraryExtension; any other type stops
        // configuration with an exception.
        val androidExtension = project.property("android") as BaseExtension
        val variants: DomainObjectSet<out BaseVariant> = if (androidExtension is AppExtension) {
            androidExtension.applicationVariants
        } else if (androidExtension is LibraryExtension) {
            androidExtension.libraryVariants
        } else {
            throw UnsupportedOperationException("Unsupported project type")
        }

        // all() also runs for variants added later; the namespace is checked per variant, so a
        // missing namespace fails configuration on the first variant.
        variants.all { variant ->
            val namespace = androidExtension.namespace
                ?: throw IllegalArgumentException("Please provide namespace in defaultConfig")
            hookVariant(project, configs, variant, namespace)
        }
    }

    // Runs once per variant: config and manifest first, then generator tasks (always), then upload
    // tasks (only when enabled) linked as finalizers.
    @Suppress("AGPDependencyNotation")
    fun hookVariant(
        project: Project,
        configs: NamedDomainObjectContainer<TracerConfig>,
        variant: BaseVariant,
        namespace: String,
    ) {
        val config = resolveConfig(variant, configs)

        val isDisabled = config.isDisabled
        // When disabled, a fixed token is used in resValue and the manifest.
        val appToken = if (isDisabled) {
            NO_APP_TOKEN
        } else {
            config.appToken
        }

        val minifyEnabled = variant.buildType.isMinifyEnabled
        // Disabled gives null, enabled with minify gives a new UUID keyed on applicationId,
        // enabled without minify gives null; upload relies on this.
        val buildUuid: String? = if (isDisabled) {
            null
        } else if (minifyEnabled) {
            generateMappingUuid(variant.applicationId)
        } else {
            null
        }

        // Library variants get no resValues; their values reach code only through the lite
        // manifest model.
        if (variant is ApplicationVariant) {
            variant.resValue("bool", "tracer_is_disabled", isDisabled.toString())
            variant.resValue("string", "tracer_app_token", appToken)
            variant.resValue("string", "tracer_mapping_uuid", buildUuid ?: NULL_UUID)
            variant.resValue("string", "tracer_environment", config.environment)
        }

        val manifest = resolveManifest(project, namespace, variant, isDisabled, appToken, buildUuid, config.environment)

        // These are created even for disabled variants so the disabled flag and token still reach
        // the generated resources and sources.
        createGenerateManifestResourcesTask(project, variant, manifest)
        createGenerateManifestSourcesTask(project, variant, manifest)

        if (isDisabled) {
            logger.debug("Tracer disabled for variant(${variant.name})")
            return
        }

        // Without a pluginToken the appToken is sent, which then also triggers the warning below.
        val pluginEndpoint = config.pluginEndpoint ?: DEFAULT_PLUGIN_ENDPOINT
        val pluginToken = config.pluginToken ?: appToken

        if (pluginToken == appToken) {
            logger.warn("Your tracer's pluginToken and appToken for variant ${variant.name} are the same! Please make " +
                    "sure you are using correct values. If they are the same in your settings page then please " +
                    "contact Tracer admins.")
        }

        // Every task collected here is attached as a finalizer of the same set of packaging tasks.
        val uploadTasks = mutableListOf<Task>()

        // Same minify condition that made buildUuid non-null, which createUploadMappingTask
        // depends on when it reads manifest.buildUuid!!.
        if (!variant.buildType.isMinifyEnabled) {
            logger.debug("Skip non minified variant(${variant.name})")
        } else if (!config.uploadMapping) {
            logger.debug("Upload mapping disabled")
        } else {
            logger.debug("Injected mapping uuid: $buildUuid")

            val uploadTask = createUploadMappingTask(
                project,
                variant,
                manifest,
                pluginToken,
                pluginEndpoint,
                config.dontFailOnUploadFailure
            )
            uploadTasks += uploadTask
        }

        // Native symbol collection does not depend on minify; it only needs the variant to be
        // enabled and the flag set.
        if (!config.uploadNativeSymbols) {
            logger.debug("Collection of native symbols is disabled")
        } else {
            val collectSymbolsTask = createCollectSymsTask(project, variant, config, pluginToken, pluginEndpoint)
            uploadTasks += collectSymbolsTask
        }

        // Names follow the variant name, e.g. "release" gives bundleRelease, bundleReleaseAar and
        // packageReleaseBundle; findByName returns null for absent tasks, which the safe calls
        // below skip.
        val bundleTask = project.tasks.findByName("bundle${getCapitalizedName(variant)}")
        val bundleAarTask = project.tasks.findByName("bundle${getCapitalizedName(variant)}Aar")
        val packageTask = project.tasks.findByName("package${getCapitalizedName(variant)}Bundle")
        // finalizedBy makes the upload run after whichever of these tasks runs, without making the
        // tasks depend on the upload.
        for (uploadTask in uploadTasks) {
            bundleTask?.finalizedBy(uploadTask)
            bundleAarTask?.finalizedBy(uploadTask)
            packageTask?.finalizedBy(uploadTask)
            variant.assembleProvider.configure {
                it.finalizedBy(uploadTask)
            }
        }
    }

    // Writes manifest resources under build/generated/resources/tracerManifest/<variant>; adding
    // that directory to Java resource processing and depending on the task makes the files get
    // packaged after they are generated.
    private fun createGenerateManifestResourcesTask(project: Project, variant: BaseVariant, manifest: BaseTracerManifestModel) {
        val generateResourcesTask = project.tasks.create(
            "generateTracerManifestResourcesFor${getCapitalizedName(variant)}",
            GenerateTracerManifestResourcesTask::class.java
        ) {
            it.manifest.set(manifest)
            it.outDir.set(project.buildDir.resolve("generated/resources/tracerManifest/${variant.name}"))
        }
        variant.processJavaResourcesProvider.configure {
            it.from(generateResourcesTask.outDir)
            it.dependsOn(generateResourcesTask)
        }
    }

    // registerJavaGeneratingTask adds the output directory to the variant's compiled sources;
    // BuildConfig generation, when present, is also ordered after the generator.
    private fun createGenerateManifestSourcesTask(project: Project, variant: BaseVariant, manifest: BaseTracerManifestModel) {
        val generateSourcesDir = project.buildDir.resolve("generated/source/tracerManifest/${variant.name}")

        val generateSourcesTask = project.tasks.create(
            "generateTracerManifestSourcesFor${getCapitalizedName(variant)}",
            GenerateTracerManifestSourcesTask::class.java
        ) {
            it.manifest.set(manifest)
            it.outDir.set(generateSourcesDir)
        }

        variant.registerJavaGeneratingTask(generateSourcesTask, generateSourcesDir)

        variant.generateBuildConfigProvider?.configure {
            it.dependsOn(generateSourcesTask)
        }
    }

    @Suppress("UnstableApiUsage")
    private fun createUploadMappingTask(
        project: Project,
        variant: BaseVariant,
        manifest: BaseTracerManifestModel,
        pluginToken: String,
        pluginEndpoint: String,
        dontFailOnUploadFailure: Boolean
    ): Task {
        // Resolved at configuration time; singleFile throws unless the mapping provider holds
        // exactly one file.
        val pathToMapping = variant.mappingFileProvider.get().singleFile.path
        val mappingUUID = manifest.buildUuid!!
        val versionName = manifest.versionName
        // Only application manifests carry a version code; for libraries it stays null and
        // createEntity leaves the field out.
        val versionCode = (manifest as? TracerManifestModel)?.versionCode
        val applicationId = variant.applicationId
        // For variant "release" this is <buildDir>/outputs/tracer/release/mapping.
        val pathToOutput = project.buildDir.resolve("outputs").resolve("tracer").resolve(variant.name).resolve("mapping").absolutePath
        // The task is created eagerly, but the network work runs only in doLast at execution time,
        // using the values captured above.
        return project.task("uploadTracerMappingFor${getCapitalizedName(variant)}") {
            it.doLast {
                uploadMapping(
                    pathToMapping,
                    pluginToken,
                    mappingUUID,
                    versionName,
                    versionCode,
                    applicationId,
                    pluginEndpoint,
                    pathToOutput,
                    dontFailOnUploadFailure
                )
            }
        }
    }

    // Configures symbol collection from the merged native libs of this variant, passing the same
    // token, endpoint and failure policy as the mapping upload.
    private fun createCollectSymsTask(
        project: Project,
        variant: BaseVariant,
        config: MergedTracerConfig,
        pluginToken: String,
        pluginEndpoint: String
    ): Task {
        val generateUploadNativeSymbolsTask = project.tasks.create(
            "generateTracerNativeSymbolsFor${getCapitalizedName(variant)}",
            CollectSymbolsTask::class.java
        ) {
            it.shouldIgnoreLibConflicts = config.dontWarnOnLibraryConflicts
            it.libsDirectory.set(
                Paths.get("build", "intermediates", "merged_native_libs", variant.name).toFile()
            )
            it.intermediatesPath = project.buildDir.toPath().resolve("intermediates").toAbsolutePath().toString()
            config.additionalLibrariesPath?.let { additionalLibraryPath ->
                it.additionalLibsDirectory.set(File(additionalLibraryPath))
            }
            it.uploadCollected.set(config.uploadNativeSymbols)
            it.forceUpload.set(config.forceUploadNativeSymbols)
            it.variantName = variant.name
            it.pluginToken = pluginToken
            it.dontFailOnUploadFailure = config.dontFailOnUploadFailure
            it.endpoint = pluginEndpoint
            it.disableCachingIfForce()
        }

        // tasks.named throws if the variant has no merge<Variant>NativeLibs task, so the variant
        // then fails configuration.
        generateUploadNativeSymbolsTask.dependsOn(project.tasks.named("merge${getCapitalizedName(variant)}NativeLibs"))
        return generateUploadNativeSymbolsTask
    }

    // Capitalizes only the first character, e.g. "freeRelease" becomes "FreeRelease"; an empty
    // name stays empty.
    private fun getCapitalizedName(variant: BaseVariant): String {
        val s = variant.name
        return if (s.isNotEmpty()) s[0].titlecase() + s.substring(1)
        else s
    }

    // Called at most once per variant, with the variant's applicationId as the named node.
    private fun generateMappingUuid(node: String): String {
        val mappingUUIDGen = TimeUUIDGenerator.withNamedNode(node)
        return mappingUUIDGen.nextUUID().toString()
    }

    // Application variants get the full model with applicationId and versionCode; library variants
    // get the lite model whose version name is project.version as a string; any other variant type
    // throws.
    private fun resolveManifest(
        project: Project,
        namespace: String,
        variant: BaseVariant,
        isDisabled: Boolean,
        appToken: String,
        buildUuid: String?,
        environment: String,
    ): BaseTracerManifestModel {
        return when (variant) {
            is ApplicationVariant -> {
                TracerManifestModel(
                    isDisabled = isDisabled,
                    applicationId = variant.applicationId,
                    namespace = namespace,
                    appToken = appToken,
                    versionName = variant.versionName,
                    versionCode = variant.versionCode,
                    buildUuid = buildUuid,
                    environment = environment,
                )
            }
            is LibraryVariant -> {
                TracerLiteManifestModel(
                    isDisabled = isDisabled,
                    namespace = namespace,
                    appToken = appToken,
                    versionName = project.version.toString(),
                    buildUuid = buildUuid,
                    environment = environment,
                )
            }
            else -> throw UnsupportedOperationException("Unsupported project type")
        }
    }

    // Builds the body, saves it to pathToOutput, then uploads the saved file, so the manual-retry
    // file exists even when the upload fails. Only IOException is caught: with
    // dontFailOnUploadFailure it becomes warnings plus instructions naming the full saved path,
    // otherwise it is rethrown and fails the task.
    fun uploadMapping(
        pathToMapping: String,
        pluginToken: String,
        mappingUUID: String,
        versionName: String,
        versionCode: Int?,
        applicationId: String,
        endpoint: String,
        pathToOutput: String,
        dontFailOnUploadFailure: Boolean
    ) {
        val multiPartEntity = createEntity(
            pathToMapping,
            pluginToken,
            mappingUUID,
            versionName,
            versionCode,
            applicationId
        )
        val fileEntity = persistEntity(
            endpoint,
            pathToOutput,
            multiPartEntity
        )
        try {
            uploadEntity(endpoint, fileEntity)
        } catch (ex: IOException) {
            if (dontFailOnUploadFailure) {
                logger.warn("Mapping upload failed", ex)
                logger.warn(
                    generateReadmeForManualUpload(
                        "$endpoint/api/mapping/upload",
                        "$pathToOutput/$FORM_DATA_FILENAME",
                        contentType = ContentType.get(multiPartEntity)
                    )
                )
            } else throw ex
        }
    }

    // Text parts are added in a fixed order, and versionCode is skipped when null. The token is
    // masked in the log while the other values are printed. An empty mapping path gzips a new
    // empty temp file, so the "file" part is always present.
    private fun createEntity(
        pathToMapping: String,
        pluginToken: String,
        mappingUUID: String,
        versionName: String,
        versionCode: Int?,
        applicationId: String
    ): HttpEntity {
        val entityBuilder = MultipartEntityBuilder.create()
        entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
        entityBuilder.addTextBody("mappingToken", pluginToken)
        entityBuilder.addTextBody("versionName", versionName)
        if (versionCode != null) entityBuilder.addTextBody("versionCode", versionCode.toString())
        entityBuilder.addTextBody("buildUuid", mappingUUID)
        entityBuilder.addTextBody("package", applicationId)

        logger.debug("Path to mapping: $pathToMapping")
        logger.debug("Mapping token: ***")
        logger.debug("Version name: $versionName")
        if (versionCode != null) logger.debug("Version code: $versionCode")
        logger.debug("Mapping uuid: $mappingUUID")
        logger.debug("Package name: $applicationId")
        val fileData = getGzip(
            if (pathToMapping.isNotEmpty()) {
                File(pathToMapping)
            } else {
                Files.createTempFile("empty", "txt").toFile()
            }
        )
        logger.debug("Mapping length: ${fileData.size}")

        entityBuilder.setBoundary(MULTIPART_BOUNDARY)
        entityBuilder.addPart(
            "file",
            InputStreamBody(ByteArrayInputStream(fileData), "application/gzip")
        )
        return entityBuilder.build()
    }

    // Creates the directory if needed and overwrites any earlier form-data file and README. The
    // returned FileEntity carries the multipart Content-Type, boundary included, so the upload
    // sends the saved bytes unchanged.
    private fun persistEntity(
        endpoint: String,
        pathToOutput: String,
        entity: HttpEntity
    ): FileEntity {
        val outDir = File(pathToOutput).apply { mkdirs() }
        val contentType = ContentType.get(entity)
        val outFile = outDir.resolve(FORM_DATA_FILENAME)
        outFile.outputStream().use(entity::writeTo)
        outDir.resolve("README.txt").writeText(
            generateReadmeForManualUpload("$endpoint/api/mapping/upload", FORM_DATA_FILENAME, contentType)
        )
        return FileEntity(outFile, contentType)
    }

    private fun uploadEntity(
        endpoint: String,
        entity: FileEntity
    ) {
        // A new client is built per call, with connection reuse turned off and system properties
        // honoured, so proxy settings from JVM properties apply.
        val httpRequest: HttpUriRequest = RequestBuilder.post("$endpoint/api/mapping/upload")
            .setEntity(entity)
            .build()
        // 30 seconds becomes 30000 ms, used for connecting, for leasing a connection and as the
        // socket read timeout.
        val timeout = TimeUnit.SECONDS.toMillis(30).toInt()
        val config = RequestConfig.custom()
            .setConnectTimeout(timeout)
            .setConnectionRequestTimeout(timeout)
            .setSocketTimeout(timeout)
            .build()
        val httpClient = HttpClientBuilder.create()
            .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
            .useSystemProperties()
            .setDefaultRequestConfig(config)
            .build()
        val response = httpClient.execute(httpRequest)
        // Only an exact 200 counts as success. Any other status, 2xx included, is logged with its
        // body and thrown as a failed upload.
        if (response.statusLine.statusCode != HttpStatus.SC_OK) {
            val entityString = EntityUtils.toString(response.entity)
            val message = "Can't upload mapping. Reason: ${response.statusLine} : $entityString"
            logger.error(message)
            throw IOException(message)
        }

        // On success the response body and status line are logged only at debug level.
        logger.debug(EntityUtils.toString(response.entity))
        logger.debug(response.statusLine.toString())
    }
}
