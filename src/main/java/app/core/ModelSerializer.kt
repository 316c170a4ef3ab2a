package app.core

import app.adapter.Moment
import app.model.DocumentFieldPath
import app.model.DocumentId
import app.model.FieldData
import app.model.ResourceLocation
import app.mutation.FieldOperation
import app.mutation.Mutation
import app.mutation.ServerTimeOperation
import app.proto.WriteMessage
import app.stored.StoredTarget
import com.google.protobuf.Timestamp

// Decodes stored messages into model objects. Names look like
// "projects/p/databases/d/documents/a/b"; a key is the part after "documents".
class ModelSerializer {
    fun decodeKey(name: String) = DocumentId(stripPrefix(decodePath(name)))

    // A write becomes a mutation of its document: the update's fields (none for a pure transform
    // or a delete) and the field transforms, each a server timestamp.
    fun decodeMutation(write: WriteMessage) = Mutation(
        decodeKey(write.name()),
        write.fields()?.let { FieldData.fromFields(it) },
        (write.updateTransforms() + write.transform().fieldTransforms()).map {
            FieldOperation(DocumentFieldPath.fromServerFormat(it.fieldPath()), ServerTimeOperation.INSTANCE)
        })

    companion object {
        @JvmStatic
        fun decodeVersion(time: Timestamp) = Moment(time.seconds, time.nanos)

        @JvmStatic
        fun decodePath(name: String) = ResourceLocation(name.split('/'))

        // Drops "projects/p/databases/d/documents".
        @JvmStatic
        fun stripPrefix(path: ResourceLocation) = ResourceLocation(path.segments.drop(5))

        // A composite filter becomes a FilterGroup of its decoded parts, a field filter a FieldFilter.
        @JvmStatic
        fun decodeFilter(filter: StoredTarget.Filter): Any {
            val parts = filter.filters ?: return FieldFilter(DocumentFieldPath.fromServerFormat(filter.field!!), filter.op, filter.value)
            return FilterGroup(parts.map { decodeFilter(it) }, filter.op == "AND")
        }
    }
}
