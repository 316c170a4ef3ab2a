/*
 * Keeps fields in insertion order; the builder's putField copies the map first when build() has
 * already handed it out, so an earlier built map stays unchanged.
 */
package app.proto

class MapMessage private constructor(private val fields: LinkedHashMap<String, ValueMessage>) {
    fun fields(): Map<String, ValueMessage> = fields

    class Builder : MessageBuilder<MapMessage>(MapMessage(LinkedHashMap()), { MapMessage(LinkedHashMap(it.fields)) }) {
        fun putField(key: String, value: ValueMessage) {
            copyOnWrite()
            instance.fields[key] = value
        }
    }

    companion object {
        private val DEFAULT = MapMessage(LinkedHashMap())

        @JvmStatic fun defaultInstance() = DEFAULT
        @JvmStatic fun newBuilder() = Builder()
    }
}
