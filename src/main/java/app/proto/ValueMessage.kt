/*
 * A value tagged with a type case number; builder setters copy before writing, while the static
 * setters change an existing message in place.
 */
package app.proto

import com.google.protobuf.Timestamp

// A field value. Type cases: 1 null, 2 boolean, 3 integer, 4 double, 5 timestamp, 6 string,
// 8 reference, 10 array, 11 map.
class ValueMessage private constructor(private var case: Int, private var value: Any?) {
    fun valueTypeCase() = case
    fun value() = value

    class Builder : MessageBuilder<ValueMessage>(ValueMessage(0, null), { ValueMessage(it.case, it.value) }) {
        fun setDouble(value: Double) = put(4, value)
        fun setString(value: String) = put(6, value)
        fun setMap(value: MapMessage) = put(11, value)
        // Building the map builder here means later putField calls on it copy rather than change
        // this value.
        fun setMapFrom(value: MapMessage.Builder) = put(11, value.build())
        fun setArrayFrom(value: ArrayMessage.Builder) = put(10, value.build())

        private fun put(case: Int, value: Any?) {
            // Without this, a value already returned by build() would be changed by a later
            // setter.
            copyOnWrite()
            set(instance, case, value)
        }
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
        /**
         * These write straight into the given message with no copy, so a built message shared
         * elsewhere changes too.
         */
        @JvmStatic fun setNull(m: ValueMessage) = set(m, 1, null)
        @JvmStatic fun setBoolean(m: ValueMessage, value: Boolean) = set(m, 2, value)
        @JvmStatic fun setInteger(m: ValueMessage, value: Long) = set(m, 3, value)
        @JvmStatic fun setTimestamp(m: ValueMessage, value: Timestamp) = set(m, 5, value)
        @JvmStatic fun setReference(value: String, m: ValueMessage) = set(m, 8, value)

        private fun set(m: ValueMessage, case: Int, value: Any?) {
            m.case = case
            m.value = value
        }
    }
}
