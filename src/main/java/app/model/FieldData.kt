/*
 * Wraps a document's fields as one map-typed value; fromFields copies each entry into a map
 * builder and builds the value from it.
 */
package app.model

import app.proto.MapMessage
import app.proto.ValueMessage

// The fields of a document, as one map value.
class FieldData(@JvmField val value: ValueMessage) {
    /**
     * No fields: an empty map value.
     */
    constructor() : this(fromFields(emptyMap()).value)

    companion object {
        @JvmStatic
        fun fromFields(fields: Map<String, ValueMessage>): FieldData {
            val map = MapMessage.newBuilder()
            fields.forEach(map::putField)
            val builder = ValueMessage.newBuilder()
            builder.setMapFrom(map)
            return FieldData(builder.build())
        }
    }
}
