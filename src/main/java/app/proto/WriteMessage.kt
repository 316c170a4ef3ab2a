package app.proto

// A stored write to the named document: an update with fields, or a transform write; an update
// may carry field transforms of its own.
class WriteMessage(private val name: String, private val fields: Map<String, ValueMessage>?, private val transform: List<FieldTransformMessage>?) {
    private val updateTransforms = ArrayList<FieldTransformMessage>()

    fun name() = name
    fun fields() = fields
    fun hasUpdate() = fields != null
    fun hasTransform() = transform != null
    fun transform() = Transform(transform.orEmpty())
    fun updateTransforms(): List<FieldTransformMessage> = updateTransforms

    class Transform(private val fieldTransforms: List<FieldTransformMessage>) {
        fun fieldTransforms() = fieldTransforms
    }

    class Builder(write: WriteMessage) : MessageBuilder<WriteMessage>(write.copy(), { it.copy() })

    private fun copy() = WriteMessage(name, fields, transform).also { it.updateTransforms.addAll(updateTransforms) }

    companion object {
        @JvmStatic fun newBuilder(write: WriteMessage) = Builder(write)
        @JvmStatic fun addTransform(write: WriteMessage, transform: FieldTransformMessage) {
            write.updateTransforms.add(transform)
        }
    }
}
