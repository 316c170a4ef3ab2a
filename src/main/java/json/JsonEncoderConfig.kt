package json

/**
 * Encoders by class: an object encoder turns a value into a map of its fields, a value encoder
 * into a plain value; the default encoder takes any other class. Null map entries are left out
 * when ignoreNullValues is set.
 */
class JsonEncoderConfig(
    @JvmField val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    @JvmField val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    @JvmField val defaultEncoder: (Any) -> Any?,
    @JvmField val ignoreNullValues: Boolean
)
