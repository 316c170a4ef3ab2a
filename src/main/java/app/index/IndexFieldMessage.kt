package app.index

// One field of a stored index: its path, order and value mode.
class IndexFieldMessage(private val fieldPath: String, private val order: FieldOrder, private val valueMode: ValueMode) {
    enum class ValueMode { VALUE_MODE_NOT_SET, ORDER, ARRAY_CONFIG }

    fun fieldPath() = fieldPath
    fun order() = order
    fun valueMode() = valueMode
}
