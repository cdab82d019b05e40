/*
 * Runs dump_syms on every regular file under a libraries directory and an optional additional
 * directory, keeps the symbol output that parses well enough, and writes one gzip-bearing
 * multipart form-data file per library plus a README for manual upload. It can then upload those
 * files to a symbol server. collect drives the whole flow. doWalkLibs fills one shared list of
 * SymbolUploadEntry and, through handleSameSymbols, sets libConflictFound. generateSymbols must
 * run before uploadSymbols, because uploads send the saved form-data files read back by build id.
 * Unless forced, checkSymbolsExistAtApi first narrows the list to what the server returns, and
 * HTTP failures surface as IOException that collect either rethrows or logs.
 */
package ru.ok.tracer.nativesym

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonToken
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.Arrays
import java.util.Comparator
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import org.apache.http.HttpResponse
import org.apache.http.HttpStatus
import org.apache.http.client.HttpClient
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.RequestBuilder
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.entity.ContentType
import org.apache.http.entity.FileEntity
import org.apache.http.entity.mime.MultipartEntityBuilder
import org.apache.http.entity.mime.content.ByteArrayBody
import org.apache.http.impl.NoConnectionReuseStrategy
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicNameValuePair
import org.apache.http.util.EntityUtils
import org.gradle.api.DefaultTask
import org.gradle.api.file.RegularFileProperty
import org.gradle.api.file.DirectoryProperty
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.InputDirectory
import org.gradle.api.tasks.InputFile
import org.gradle.api.tasks.Internal
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectories
import org.gradle.api.tasks.TaskAction
import ru.ok.tracer.mapping_plugin.MULTIPART_BOUNDARY
import ru.ok.tracer.mapping_plugin.generateReadmeForManualUpload
import ru.ok.tracer.util.extractDefaultDumpSymsBinary
import ru.ok.tracer.util.getGzip
import ru.ok.tracer.util.ensurePointsTo

/**
 * Gradle task whose inputs are the dump_syms binary, the library directories and the upload
 * switches, and whose output is the directory of collected .sym files.
 */
@Suppress("UnstableApiUsage")
abstract class CollectSymbolsTask : DefaultTask() {
    companion object {
        /**
         * Used only in the manual-upload instructions; the files actually written are named after
         * each library's real build id.
         */
        private const val FORM_DATA_FILENAME = "<buildId>.form-data"
    }

    /**
     * When absent, collect extracts a default binary into the intermediates directory and uses
     * that instead.
     */
    @get:InputFile
    @get:Optional
    abstract val dumpSymsBinary: RegularFileProperty

    /**
     * Walked recursively, and every non-directory file in it is handed to dump_syms, so
     * non-library files only cost a failed or unusable run.
     */
    @get:InputDirectory
    abstract val libsDirectory: DirectoryProperty

    /**
     * Root for both the tracer_symbols output and the extracted dump_syms binary; it must be
     * assigned before collect runs.
     */
    @get:Input
    lateinit var intermediatesPath: String

    /**
     * Walked after libsDirectory, so a file here with the same name and build id replaces the
     * symbols gathered from libsDirectory.
     */
    @get:InputDirectory
    @get:Optional
    abstract val additionalLibsDirectory: DirectoryProperty

    /**
     * When false, collect stops after writing the form-data files and README.
     */
    @get:Input
    abstract val uploadCollected: Property<Boolean>

    /**
     * When true, non-FULL symbols are kept, the server existence check is skipped, and
     * disableCachingIfForce can turn off caching.
     */
    @get:Input
    abstract val forceUpload: Property<Boolean>

    /**
     * Base URL that is prefixed to the /api/nativesymbol/exists and /api/nativesymbol/upload
     * paths.
     */
    @get:Input
    var endpoint: String? = null

    /**
     * collect appends the tracer_symbols directory here.
     */
    @get:OutputDirectories
    val outputDirectories = mutableListOf<File>()


    /**
     * Names the output subfolder; collect dereferences it with !! once there are symbols to write,
     * so it must be non-null by then.
     */
    @get:Internal
    var variantName: String? = null

    /**
     * Sent as a query parameter on the exists request and as a form field inside every form-data
     * file.
     */
    @get:Internal
    var pluginToken: String? = null

    /**
     * When true, an IOException during upload is logged together with manual-upload instructions
     * instead of failing the build.
     */
    @get:Internal
    var dontFailOnUploadFailure: Boolean = false

    /**
     * Suppresses only the closing hint in collect; each individual conflict warning from
     * handleSameSymbols is still logged.
     */
    @Internal
    var shouldIgnoreLibConflicts: Boolean = false

    /**
     * Set by handleSameSymbols during the walks and read once, after both walks finish.
     */
    private var libConflictFound = false

    /**
     * Has effect only if called before the task executes. A missing forceUpload value is read as
     * false here.
     */
    fun disableCachingIfForce() {
        val forceUploadNativeSymbols = forceUpload.getOrElse(false)
        if (forceUploadNativeSymbols) {
            // Together with the next line, this makes a forced run neither restorable from cache
            // nor considered up to date, so it executes every time.
            outputs.doNotCacheIf("forceUploadNativeSymbols is enabled") { true }
            outputs.upToDateWhen { false }
        }
    }

    @TaskAction
    fun collect() {
        // All resolution below is relative to this path, so intermediatesPath must already hold a
        // valid path string.
        val intermediates = Paths.get(intermediatesPath)
        val stackwalkSymbolDirPath =
                intermediates.resolve("tracer_symbols")
        val extractedDumpSymsPath = intermediates.resolve("tracer_dump_syms_binary")

        outputDirectories.add(stackwalkSymbolDirPath.toFile())
        // A configured binary wins; otherwise the bundled one is extracted into
        // tracer_dump_syms_binary.
        val dumpSymsFilePath = if (dumpSymsBinary.isPresent)
            dumpSymsBinary.get().asFile
        else {
            Files.createDirectories(extractedDumpSymsPath)
            extractDefaultDumpSymsBinary(extractedDumpSymsPath.toFile())
        }
        logger.debug("using dump_syms at ${dumpSymsFilePath.absolutePath}")
        val mergedLibsPath = Paths.get(libsDirectory.get().asFile.absolutePath)

        // Clearing first matters beyond tidiness: doWalkLibs treats an existing target .sym as a
        // duplicate, so leftovers from a previous run would otherwise be mistaken for one.
        clearOutputPath(stackwalkSymbolDirPath)
        val collectedSyms = ArrayList<SymbolUploadEntry>()

        doWalkLibs(
                mergedLibsPath,
                dumpSymsFilePath,
                stackwalkSymbolDirPath,
                collectedSyms,
        )

        // The additional directory is walked second, which is what lets its libraries override
        // same-named, same-build-id ones.
        if (additionalLibsDirectory.isPresent) {
            val additionalLibsPath = Paths.get(additionalLibsDirectory.get().asFile.absolutePath)
            doWalkLibs(
                    additionalLibsPath,
                    dumpSymsFilePath,
                    stackwalkSymbolDirPath,
                    collectedSyms,
            )
        }
        if (libConflictFound && !shouldIgnoreLibConflicts) {
            logger.warn("If you're using additionalLibrariesPath to provide symbol overrides for libraries packaged into your application, you can suppress \"Multiple different copies...\" warnings with " +
                    "dontWarnOnLibraryConflicts = true")
        }
        // An entry whose parseResult is null also counts here, since null is not FULL. For
        // example, a lib parsed as PARTIAL-quality lands in this list along with its arch.
        val symbolsThatWontBeUploaded = collectedSyms.filter {
            it.parseResult?.quality != ParsedSymbolFile.Quality.FULL
        }
        if (symbolsThatWontBeUploaded.isNotEmpty()) {
            val skippedLibsString = symbolsThatWontBeUploaded.joinToString(", ") {
                "${it.filename} (${it.parseResult?.arch})"
            }
            logger.info("No usable symbols found for the following libraries, stacktraces will be incomplete: \n$skippedLibsString")
            if (forceUpload.get()) {
                logger.info("Uploading them anyway due to forced upload")
            } else {
                // Without a forced upload, only FULL-quality entries survive into generation and
                // upload.
                collectedSyms.removeAll(symbolsThatWontBeUploaded)
            }
        }
        // With nothing left, no output folder, form-data files or README are produced and no
        // network call is made.
        if (collectedSyms.isEmpty()) {
            // no valid syms, nothing to upload
            logger.info("No valid native libraries found in $mergedLibsPath ${
                additionalLibsDirectory.takeIf {
                    it.isPresent
                }?.let { ", ${it.get().asFile}" }
                        ?: ""
            }, no symbols to upload")
            return
        }
        // the prepared form-data files can also be uploaded manually
        val buildDir = project.buildDir
        // For variant "debug", this is build/outputs/tracer/debug/syms under the project build
        // directory.
        val outDir = buildDir.resolve("outputs").resolve("tracer").resolve(variantName!!).resolve("syms")
        outDir.mkdirs()

        val uploadUri = "$endpoint/api/nativesymbol/upload"
        // The boundary parameter matches the MULTIPART_BOUNDARY that generateSymbols writes into
        // each body, so a saved file can be posted verbatim with this content type.
        val boundary = BasicNameValuePair("boundary", MULTIPART_BOUNDARY)
        val formDataContentType = ContentType.create("multipart/form-data", boundary)

        generateSymbols(
                stackwalkSymbolDirPath,
                collectedSyms,
                outDir
        )

        // add readme on how to manually upload
        outDir.resolve("README.txt").writeText(
                generateReadmeForManualUpload(
                        uploadUri,
                        FORM_DATA_FILENAME,
                        formDataContentType
                ))

        // Everything above runs even when uploading is off, so the manual-upload files always
        // exist.
        if (!uploadCollected.get()) return
        try {
            val factory = JsonFactory()
            // 30 seconds becomes 30000 ms, which is applied to connect, pool-lease and socket-read
            // timeouts alike.
            val timeoutMillis = TimeUnit.SECONDS.toMillis(30).toInt()
            val requestConfig: RequestConfig = RequestConfig.custom()
                    .setConnectTimeout(timeoutMillis)
                    .setConnectionRequestTimeout(timeoutMillis)
                    .setSocketTimeout(timeoutMillis).build()
            // Connections are not reused between requests, and useSystemProperties lets JVM proxy
            // and TLS system properties apply.
            HttpClientBuilder.create()
                    .setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE)
                    .useSystemProperties()
                    .setDefaultRequestConfig(requestConfig)
                    .build()
                    .use { httpClient ->
                        val symbolsToUpload =
                                if (forceUpload.get()) collectedSyms
                                else checkSymbolsExistAtApi(collectedSyms, httpClient, factory)
                        // Uploads the collected list itself when forced, otherwise whatever list
                        // the exists call returned.
                        uploadSymbols(outDir, formDataContentType, symbolsToUpload, httpClient, factory)
                    }
        } catch (ex: IOException) {
            if (!dontFailOnUploadFailure) {
                throw ex
            }
            logger.warn("Upload failed", ex)
            logger.warn(generateReadmeForManualUpload(uploadUri, "${outDir.absolutePath}/$FORM_DATA_FILENAME", formDataContentType))
        }
    }

    /**
     * Deletes the directory tree including its root. Reverse order sorts deeper paths first, for
     * example a/b/c.sym before a/b before a, so each directory is empty by the time it is deleted.
     */
    private fun clearOutputPath(outputPath: Path) {
        if (!Files.exists(outputPath)) return
        Files.walk(outputPath).use {
            it.sorted(Comparator.reverseOrder())
                    .forEach(Files::delete)
        }
    }


    /**
     * Processes files one at a time through a single scratch file, current.sym, so the walk must
     * stay sequential. Each usable result is copied to <out>/<name>/<buildId>/<name>.sym and
     * recorded in inOutCollectedSyms, replacing any earlier entry with the same name and build id.
     */
    private fun doWalkLibs(
            librariesPath: Path,
            dumpSymsBinaryPath: File,
            stackwalkOutputPath: Path,
            inOutCollectedSyms: MutableList<SymbolUploadEntry>,
    ) {
        logger.debug("Collecting symbols from $librariesPath")
        Files.walk(librariesPath).use { libs -> libs.forEach lib_walk@{ currentFile ->
            if (Files.isDirectory(currentFile)) return@lib_walk
            logger.debug("Processing $currentFile")

            val filename = currentFile.fileName


            // The scratch file is deleted before each run so that output from a previous library
            // is never mistaken for this one's.
            val symbolFile = stackwalkOutputPath.resolve("current.sym")
            Files.createDirectories(symbolFile.parent)
            Files.deleteIfExists(symbolFile)

            // dump_syms writes symbols to stdout, which goes straight into the scratch file, while
            // stderr is thrown away; the command line is logged at debug level instead.
            val invocation = ProcessBuilder()
                    .command(
                            dumpSymsBinaryPath.absolutePath,
                            currentFile.toAbsolutePath().toString()
                    )
                    .redirectOutput(symbolFile.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)

            logger.debug("invoking dump_syms: ${invocation.command().joinToString(" ")} ; with output redirected to $symbolFile")

            // waitFor blocks until dump_syms exits, so the file is complete before parsing.
            val dumpSymsRetval = invocation.start().waitFor()
            // A failure here only warns and skips the file; the walk continues with the rest.
            if (dumpSymsRetval != 0 || !Files.exists(symbolFile)) {
                logger.warn("dump_syms failed while processing $currentFile, see debug for invocation")
                return@lib_walk
            }
            val parsedSymFile = ParsedSymbolFile.parse(symbolFile, currentFile)
            // Only BROKEN output is dropped here; lower but usable qualities are kept and filtered
            // later in collect.
            if (parsedSymFile.quality == ParsedSymbolFile.Quality.BROKEN) {
                logger.debug("encountered broken symfile for $currentFile. parse result: $parsedSymFile")
                logger.warn("dump_syms output for $currentFile seems unusable, ignoring.")
                return@lib_walk
            }

            // <dump_syms_out>/<lib_name>/<buildid>/<lib_name>.sym
            val targetOutputFile = stackwalkOutputPath.resolve(filename)
                .resolve(parsedSymFile.buildId)
                .resolve("$filename.sym")
            Files.createDirectories(targetOutputFile.parent)

            // Because the output was cleared at start, an existing target means an earlier file in
            // this same run had the same name and build id. That can happen within one directory
            // or across the main and additional directories.
            if (Files.exists(targetOutputFile)) {
                val alreadyGatheredSymFile = inOutCollectedSyms.firstOrNull {
                    it.buildId == parsedSymFile.buildId &&
                            it.filename == filename.toString()
                }
                if (alreadyGatheredSymFile != null) {
                    handleSameSymbols(parsedSymFile, alreadyGatheredSymFile)
                    // The older entry is always removed, whatever handleSameSymbols concluded, so
                    // the most recently walked copy wins.
                    inOutCollectedSyms.remove(alreadyGatheredSymFile)
                }
            }
            // REPLACE_EXISTING is needed for exactly that duplicate case; otherwise the copy would
            // throw.
            Files.copy(symbolFile, targetOutputFile, StandardCopyOption.REPLACE_EXISTING)
            inOutCollectedSyms.add(SymbolUploadEntry(filename.toString(), parsedSymFile.buildId, parsedSymFile))
            Files.deleteIfExists(symbolFile)
        } }
    }

    /**
     * Only classifies and logs the clash into three cases: a quality upgrade, identical libraries
     * by hash, or a real conflict that sets libConflictFound.
     */
    private fun handleSameSymbols(
            parsedSymFile: ParsedSymbolFile,
            alreadyGatheredSymFile: SymbolUploadEntry,
    ) {
        // only reports the conflict; the caller keeps the newly parsed symbols
        logger.debug("conflict between ${alreadyGatheredSymFile.parseResult?.originalLibPath} and ${parsedSymFile.originalLibPath}")
        // An upgrade means the new parse is FULL and the old one is not, which includes an old
        // entry with no parseResult.
        val itIsJustSymbolUpgrade = parsedSymFile.quality == ParsedSymbolFile.Quality.FULL &&
                alreadyGatheredSymFile.parseResult?.quality != ParsedSymbolFile.Quality.FULL
        if (itIsJustSymbolUpgrade) {
            logger.debug("assuming symbol upgrade")
            return
        }
        // Equal hashes of the original library files mean the same binary was seen twice, which is
        // harmless.
        if (alreadyGatheredSymFile.parseResult != null && Arrays.equals(
                        parsedSymFile.originalLibHash,
                        alreadyGatheredSymFile.parseResult.originalLibHash
                )
        ) {
            logger.debug("assuming same libs")
            return
        }
        logger.warn("Multiple different copies of ${parsedSymFile.originalLibPath.name} " +
                "with arch: ${parsedSymFile.arch} & buildid: ${parsedSymFile.buildId} found.\n${
                    "Previous: " +
                            "${alreadyGatheredSymFile.parseResult?.originalLibPath} , " +
                            "current: ${parsedSymFile.originalLibPath} . \n" +
                            "Using symbols from ${parsedSymFile.originalLibPath}"
                }")
        libConflictFound = true
    }

    /**
     * Sends every collected name and build id to the exists endpoint and returns the entries
     * listed under the response's items field. Those entries are rebuilt from the response strings
     * and carry no parseResult. If the response has no items field, the result is empty and
     * nothing gets uploaded.
     */
    private fun checkSymbolsExistAtApi(
            collectedSymbols: List<SymbolUploadEntry>,
            httpClient: HttpClient,
            jsonFactory: JsonFactory
    ): List<SymbolUploadEntry> {
        var missingSymbols = listOf<SymbolUploadEntry>()
        val json = run {
            val requestJson = ByteArrayOutputStream()
            // Closing the generator via use flushes it into the byte stream, which must happen
            // before toByteArray below.
            jsonFactory.createGenerator(requestJson).use { jsonGenerator ->
                jsonGenerator.writeStartObject()
                jsonGenerator.writeArrayFieldStart("items")
                collectedSymbols.forEach {
                    jsonGenerator.writeStartObject()
                    jsonGenerator.writeStringField("libName", it.filename)
                    jsonGenerator.writeStringField("libUid", it.buildId)
                    jsonGenerator.writeEndObject()
                }
                jsonGenerator.writeEndArray()
                jsonGenerator.writeEndObject()
            }
            requestJson.toByteArray()
            // this json has following structure:
            // {"items": [{"libName":"...", "libUid":"..."}]}
        }

        // query api for already uploaded symbols
        val request = ByteArrayEntity(json, ContentType.APPLICATION_JSON).let {
            // Since an entity is set, RequestBuilder places the token parameter in the URI query
            // string rather than the body.
            RequestBuilder.post("$endpoint/api/nativesymbol/exists")
                .setEntity(it)
                .addParameter("nativeSymbolToken", pluginToken).build()
        }

        val response = httpClient.execute(request)
        // Any non-200 status becomes an IOException before the body is parsed.
        throwIfError(response, "nativesymbol/exists failed")
        // The parser walks the tokens strictly: one top-level object whose fields are read in
        // sequence, and any other token shape throws IllegalStateException.
        jsonFactory.createParser(response.entity.content).use { parser ->
            parser.ensurePointsTo(null)
            parser.nextToken() // to start_object
            parser.ensurePointsTo(JsonToken.START_OBJECT)
            parser.nextToken()
            while (true) {
                parser.ensurePointsTo(JsonToken.FIELD_NAME, JsonToken.END_OBJECT)
                when (parser.currentToken()) {
                    JsonToken.FIELD_NAME -> {
                        val fieldName = parser.currentName()
                        parser.nextToken() // to whatever array is the value
                        when (fieldName) {
                            "items" -> {
                                val result = mutableListOf<SymbolUploadEntry>()
                                parser.ensurePointsTo(JsonToken.START_ARRAY)
                                parser.nextToken() // to object start
                                // Each element is one object. The loop ends when the token after
                                // an object's END_OBJECT is the array end.
                                while (parser.currentToken() != JsonToken.END_ARRAY) {
                                    parser.ensurePointsTo(JsonToken.START_OBJECT)
                                    parser.nextToken() // either field name or object end
                                    // A missing field leaves that value as an empty string in the
                                    // resulting entry.
                                    var debugId = ""
                                    var libName = ""
                                    while (true) {
                                        parser.ensurePointsTo(JsonToken.FIELD_NAME, JsonToken.END_OBJECT)
                                        when (parser.currentToken()) {
                                            JsonToken.FIELD_NAME -> {
                                                val nestedFieldName = parser.currentName()
                                                parser.nextToken() // to value
                                                when(nestedFieldName) {
                                                    "libName" -> {
                                                        // The text is read before advancing, because
                                                        // nextToken moves off the value.
                                                        val value = parser.text
                                                        parser.nextToken()
                                                        libName = value
                                                    }
                                                    "libUid" -> {
                                                        val value = parser.text
                                                        parser.nextToken()
                                                        debugId = value
                                                    }
                                                }
                                            }
                                            JsonToken.END_OBJECT -> break
                                            else -> {
                                                throw IllegalStateException()
                                            }
                                        }
                                    }
                                    parser.ensurePointsTo(JsonToken.END_OBJECT)
                                    result += SymbolUploadEntry(libName, debugId)
                                    parser.nextToken() // either array end or another object start
                                }

                                parser.ensurePointsTo(JsonToken.END_ARRAY)
                                parser.nextToken()
                                // If items appears more than once, the last array wins.
                                missingSymbols = result
                            }
                        }
                    }
                    JsonToken.END_OBJECT -> {
                        parser.ensurePointsTo(JsonToken.END_OBJECT)
                        parser.nextToken() // to eof
                        break
                    }
                    else -> throw IllegalStateException()
                }
            }
            parser.ensurePointsTo(null)
        }
        logger.debug("missing: ${missingSymbols.joinToString(",")}")
        return missingSymbols
    }

    private fun generateSymbols(
            symsPath: Path,
            syms: List<SymbolUploadEntry>,
            outDir: File) {
        // Gzips the .sym at the same path doWalkLibs copied it to, so it relies on that directory
        // not having been cleared since the walk.
        syms.forEach { symFile ->
            // one <buildId>.form-data file per library in outDir
            val currentSymPath =
                    symsPath.resolve(symFile.filename)
                        .resolve(symFile.buildId)
                        .resolve("${symFile.filename}.sym")


            val entity = MultipartEntityBuilder.create()
                .setBoundary(MULTIPART_BOUNDARY)
                .addTextBody("libName", symFile.filename)
                .addTextBody("libUid", symFile.buildId)
                .addTextBody("nativeSymbolToken", pluginToken)
                .addPart("file", ByteArrayBody(
                        getGzip(currentSymPath),
                        ContentType.create("application/gzip"),
                        "symbols.gz"
                ))
                .build()
            // Each library's multipart body is written once to disk; uploadSymbols and manual
            // uploads both send these bytes unchanged.
            outDir.resolve("${symFile.buildId}.form-data").outputStream().use {
                entity.writeTo(it)
            }
        }
    }

    /**
     * Posts the saved form-data files one by one. The first HTTP error or success=false throws
     * IOException, and the remaining entries are then left unsent.
     */
    private fun uploadSymbols(
            outDir: File,
            contentType: ContentType,
            symsToUpload: List<SymbolUploadEntry>,
            httpClient: HttpClient,
            jsonFactory: JsonFactory
            ) {
        symsToUpload.forEach { symFile ->
            logger.info("Uploading $symFile")
            // Only buildId is used to find the file, so an entry coming back from the exists call
            // must match a generated file name.
            val request = RequestBuilder.post(
                    "$endpoint/api/nativesymbol/upload"
            ).setEntity(
                    FileEntity(outDir.resolve("${symFile.buildId}.form-data"), contentType)
            ).build()

            val response = httpClient.execute(request)
            throwIfError(response, "nativesymbol/upload ($symFile) failed")

            // Starts false, so a response without a success field counts as failure.
            var isSuccess = false
            jsonFactory.createParser(response.entity.content).use { parser ->
                parser.ensurePointsTo(null)
                parser.nextToken()
                parser.ensurePointsTo(JsonToken.START_OBJECT)
                parser.nextToken()
                while(true) {
                    parser.ensurePointsTo(JsonToken.FIELD_NAME, JsonToken.END_OBJECT)
                    when (parser.currentToken()) {
                        JsonToken.FIELD_NAME -> {
                            val fieldName = parser.currentName()
                            parser.nextToken() // to value
                            when (fieldName) {
                                "success" -> {
                                    // Read as a boolean token; the parser then advances past the
                                    // value before the next field check.
                                    isSuccess = parser.booleanValue
                                    parser.nextToken()
                                }
                            }
                        }
                        JsonToken.END_OBJECT -> {
                            parser.ensurePointsTo(JsonToken.END_OBJECT)
                            parser.nextToken()
                            break
                        }
                        else -> throw IllegalStateException()
                    }
                }
                parser.ensurePointsTo(null)
            }
            if (!isSuccess) {
                val msg = "Request for $symFile returned success = false"
                logger.error(msg)
                throw IOException(msg)
            }
            logger.debug("finished uploading $symFile")
        }
    }

    /**
     * Any status other than exactly 200 fails, as does a missing status line. The response body is
     * read into the message so the server's reason appears in the log and the exception.
     */
    private fun throwIfError(response: HttpResponse,
                             msg: String) {
        if (response.statusLine?.statusCode != HttpStatus.SC_OK) {
            val entityString = EntityUtils.toString(response.entity)
            val message = "$msg. Reason: ${response.statusLine} : $entityString"
            logger.error(message)
            throw IOException(message)
        }
    }
}
