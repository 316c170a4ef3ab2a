package app.util

object PojoConverter {
    // Copies maps and lists into plain LinkedHashMap and ArrayList, converting their contents.
    // Other values are returned as they are, for the parser to accept or reject.
    @JvmStatic
    fun convert(value: Any?, options: ConvertOptions): Any? = when (value) {
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key to convert(it.value, options) }
        is List<*> -> value.mapTo(ArrayList()) { convert(it, options) }
        else -> value
    }
}
