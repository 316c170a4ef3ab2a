package app.proto

// A server-timestamp transform of one field, named in server format.
class FieldTransformMessage(private val fieldPath: String) {
    fun fieldPath() = fieldPath
}
