/*
 * Streams a value tree as JSON through an Android JsonWriter over writer. encode recurses through
 * maps and collections, and hands any other class to an encoder, whose output is encoded again.
 * finish must be called to flush the output.
 */
package json

import android.util.JsonWriter
import java.io.Writer

/**
 * Writes values as JSON to writer: maps as objects, collections and arrays as arrays, and other
 * classes through the encoders.
 */
class JsonEncoderSession(
    @JvmField val writer: Writer,
    private val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    private val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    private val defaultEncoder: (Any) -> Any?,
    private val ignoreNullValues: Boolean
) {
    private val json = JsonWriter(writer)

    fun encode(value: Any?) {
        when (value) {
            null -> json.nullValue()
            is String -> json.value(value)
            is Boolean -> json.value(value)
            is Number -> json.value(value)
            is Map<*, *> -> {
                json.beginObject()
                for ((key, item) in value) {
                    // Only map entries are skipped; a null inside a list still writes null, as in
                    // ["x",true,null].
                    if (item == null && ignoreNullValues) continue
                    json.name(key.toString())
                    encode(item)
                }
                json.endObject()
            }
            is Collection<*> -> encodeAll(value)
            is Array<*> -> encodeAll(value.asList())
            else -> {
                // Lookup is by exact class, so a subclass falls to the default encoder; an object
                // encoder wins when both maps match.
                val objectEncoder = objectEncoders[value.javaClass]
                val valueEncoder = valueEncoders[value.javaClass]
                when {
                    objectEncoder != null -> encode(objectEncoder(value))
                    valueEncoder != null -> encode(valueEncoder(value))
                    else -> encode(defaultEncoder(value))
                }
            }
        }
    }

    private fun encodeAll(items: Collection<*>) {
        json.beginArray()
        for (item in items) encode(item)
        json.endArray()
    }

    /** Flushes what has been written. */
    fun finish() {
        json.flush()
    }
}
