/*
 * Inline Jackson extensions for streaming JSON: the writer helpers run a lambda between the
 * matching start and end object or array tokens, and the reader helpers check the current token,
 * read a value and move the parser on. Each reader expects the parser to sit on its value's first
 * token and leaves it on the token just after that value, so readers nest freely. readFully sets
 * up that position on a fresh parser and closes it afterwards.
 */
package ru.ok.tracer.util

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

inline fun JsonGenerator.obj(writer: JsonGenerator.() -> Unit) {
    writeStartObject()
    writer()
    writeEndObject()
}

inline fun JsonGenerator.str(name: String, value: String?) {
    writeStringField(name, value)
}

inline fun <T> JsonGenerator.arr(name: String, objects: List<T>, writer: JsonGenerator.(item: T) -> Unit) {
    writeArrayFieldStart(name)

    objects.forEach { item ->
        writer(item)
    }

    writeEndArray()
}

inline fun <T> JsonGenerator.objArr(name: String, objects: List<T>, writer: JsonGenerator.(item: T) -> Unit) {
    writeArrayFieldStart(name)

    objects.forEach { item ->
        writeStartObject()
        writer(item)
        writeEndObject()
    }

    writeEndArray()
}

inline fun JsonParser.ensurePointsTo(vararg tokens: JsonToken?) {
    val currentToken = currentToken()
    // A mismatch throws IllegalStateException such as "expected START_OBJECT, got FIELD_NAME"; a
    // null entry matches a parser that has no current token.
    check(currentToken in tokens) {
        "expected ${tokens.joinToString()}, got $currentToken"
    }
}

inline fun <T> JsonParser.obj(objReader: JsonParser.() -> T): T {
    ensurePointsTo(JsonToken.START_OBJECT)

    // Steps inside the object, so objReader starts on the first FIELD_NAME or END_OBJECT and must
    // stop on END_OBJECT without consuming it, as fields does.
    nextToken()
    val result = objReader()

    ensurePointsTo(JsonToken.END_OBJECT)
    nextToken()

    return result

}

inline fun JsonParser.fields(fieldReader: JsonParser.(name: String) -> Unit) {
    while (true) {
        ensurePointsTo(JsonToken.FIELD_NAME, JsonToken.END_OBJECT)
        when (currentToken()) {
            JsonToken.FIELD_NAME -> {
                val name = currentName()
                // Moves onto the field's value; fieldReader must consume the whole value, or the
                // next pass fails the FIELD_NAME/END_OBJECT check.
                nextToken()
                fieldReader(name)
            }
            JsonToken.END_OBJECT -> {
                ensurePointsTo(JsonToken.END_OBJECT)
                return
            }
            else -> throw IllegalStateException()
        }
    }
}

inline fun <T> JsonParser.arr(reader: JsonParser.() -> T): List<T> {
    val result = mutableListOf<T>()

    ensurePointsTo(JsonToken.START_ARRAY)
    nextToken()

    // An empty array stops at once and returns an empty list; reader must advance the parser on
    // every call or this loop never ends.
    while (currentToken() != JsonToken.END_ARRAY) {
        val read = reader()
        result.add(read)
    }

    ensurePointsTo(JsonToken.END_ARRAY)
    nextToken()

    return result
}

inline fun <T> JsonParser.objArr(reader: JsonParser.() -> T): List<T> =
    arr {
        obj(reader)
    }

inline fun JsonParser.text(): String {
    val value = text
    nextToken()
    return value
}

inline fun JsonParser.bool(): Boolean {
    val value = booleanValue
    nextToken()
    return value
}

inline fun <T> JsonParser.readFully(reader: JsonParser.() -> T): T =
    use {
        // A new parser has no current token yet; the second null check after reader confirms the
        // input ended right after the top-level value, and use closes the parser even on failure.
        ensurePointsTo(null)
        nextToken()
        val value = reader()
        ensurePointsTo(null)
        value
    }
