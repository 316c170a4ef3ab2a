package app.enums

object EnumSupport {
    // The position of an enum constant, or -1 for null.
    @JvmStatic
    fun ordinalOf(value: Enum<*>?) = value?.ordinal ?: -1

    @JvmStatic
    fun same(value: Enum<*>?, ordinal: Int) = ordinalOf(value) == ordinal
}
