package ru.ok.tracer.mapping_plugin

import org.apache.http.entity.ContentType

private const val DEFAULT_PLUGIN_ENDPOINT = "https://plugin-api.apptracer.ru"
const val MULTIPART_BOUNDARY = "d8U50vdo6XUpSYV-rY5SpIRrBQPNax0eRT6jEK4h"
const val NULL_UUID = "00000000-0000-0000-0000-000000000000"
const val NO_APP_TOKEN = "0000000000000000000000000000000000000000000"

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
