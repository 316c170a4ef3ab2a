package app.model

// A path to a field inside a document, written with dots.
data class DocumentFieldPath(@JvmField val segments: List<String>) {
    fun isEmpty() = segments.isEmpty()

    fun append(segment: String) = DocumentFieldPath(segments + segment)

    override fun toString() = segments.joinToString(".")

    companion object {
        @JvmStatic
        fun fromServerFormat(path: String) = DocumentFieldPath(path.split('.'))
    }
}
