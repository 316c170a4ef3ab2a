package app.stored

import app.proto.ValueMessage
import com.google.protobuf.Timestamp

// A stored document of one of three kinds (found, missing or unknown) and whether it has
// committed mutations.
class StoredDocument(private val typeCase: TypeCase, private val doc: Doc, private val committed: Boolean) {
    enum class TypeCase { NO_DOCUMENT, DOCUMENT, UNKNOWN_DOCUMENT, DOCUMENTTYPE_NOT_SET }

    // Name, time (update, read or version time by kind) and fields of the document.
    class Doc(private val name: String, private val time: Timestamp, private val fields: Map<String, ValueMessage> = emptyMap()) {
        fun name() = name
        fun updateTime() = time
        fun readTime() = time
        fun version() = time
        fun fields() = fields
    }

    fun documentTypeCase() = typeCase
    fun hasCommittedMutations() = committed
    fun document() = doc
    fun noDocument() = doc
    fun unknownDocument() = doc
}
