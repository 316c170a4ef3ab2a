/*
 * Holds a stored target's id, versions, resume token and sequence number with a query or a
 * documents list; targetTypeCase tells which is set, checking the query first. The accessors for
 * optional parts throw a NullPointerException through !! when the part is absent, so callers check
 * targetTypeCase or the matching has method first.
 */
package app.stored

import app.index.FieldOrder
import app.proto.ValueMessage
import com.google.protobuf.Timestamp

// A stored query target: either a query or a list of document names.
class StoredTarget(
    private val targetId: Int,
    private val snapshotVersion: Timestamp,
    private val lastLimboFreeVersion: Timestamp,
    private val resumeToken: Any?,
    private val lastListenSequence: Long,
    private val query: Query?,
    private val documents: Documents?
) {
    enum class TargetTypeCase { QUERY, DOCUMENTS, TARGETTYPE_NOT_SET }

    class Documents(private val names: List<String>) {
        fun documentCount() = names.size
        /**
         * Only the first name is returned; with no names it throws IndexOutOfBoundsException, so
         * check documentCount.
         */
        fun document() = names[0]
    }

    class Query(private val parent: String, private val structuredQuery: Structured) {
        fun parent() = parent
        fun structuredQuery() = structuredQuery
    }

    class Structured(
        private val from: List<Selector>,
        private val where: Filter?,
        private val orderBy: List<Order>,
        private val limit: Int?,
        private val startAt: Cursor?,
        private val endAt: Cursor?
    ) {
        fun fromCount() = from.size
        /**
         * Returns the first selector only; callers check fromCount, since an empty list throws.
         */
        fun from() = from[0]
        fun hasWhere() = where != null
        fun where() = where!!
        fun orderByCount() = orderBy.size
        fun orderBy(i: Int) = orderBy[i]
        fun hasLimit() = limit != null
        /**
         * Builds a new Limit around the stored value on each call.
         */
        fun limit() = Limit(limit!!)
        fun hasStartAt() = startAt != null
        fun startAt() = startAt!!
        fun hasEndAt() = endAt != null
        fun endAt() = endAt!!
    }

    class Selector(private val collectionId: String, private val allDescendants: Boolean) {
        fun collectionId() = collectionId
        fun allDescendants() = allDescendants
    }

    // A field filter (field, op, value) or, when filters is set, a composite one (op "AND"/"OR").
    class Filter(@JvmField val field: String?, @JvmField val op: String, @JvmField val value: ValueMessage?, @JvmField val filters: List<Filter>?)

    class Order(private val field: String, private val direction: FieldOrder) {
        /**
         * Wraps the stored field name in a new FieldRef on each call.
         */
        fun field() = FieldRef(field)
        fun direction() = direction
    }

    class FieldRef(private val fieldPath: String) {
        fun fieldPath() = fieldPath
    }

    class Limit(private val value: Int) {
        fun value() = value
    }

    class Cursor(private val values: List<ValueMessage>, private val before: Boolean) {
        fun values() = values
        fun before() = before
    }

    fun targetId() = targetId
    fun snapshotVersion() = snapshotVersion
    fun lastLimboFreeVersion() = lastLimboFreeVersion
    fun resumeToken() = resumeToken
    fun lastListenSequence() = lastListenSequence
    /**
     * Query wins when both are set; neither set gives TARGETTYPE_NOT_SET.
     */
    fun targetTypeCase() = if (query != null) TargetTypeCase.QUERY else if (documents != null) TargetTypeCase.DOCUMENTS else TargetTypeCase.TARGETTYPE_NOT_SET
    fun query() = query!!
    fun documents() = documents!!
}
