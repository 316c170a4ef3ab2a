/*
 * A stored index: its list of field entries, in order.
 */
package app.index

class IndexMessage(private val fields: List<IndexFieldMessage>) {
    fun fields() = fields
}
