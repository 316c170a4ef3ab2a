/*
 * A list of values made through a Builder; addValue appends to a given array in place, and the
 * Builder's copy function duplicates the list.
 */
package app.proto

class ArrayMessage private constructor(private val values: ArrayList<ValueMessage>) {
    fun values(): List<ValueMessage> = values

    class Builder : MessageBuilder<ArrayMessage>(ArrayMessage(ArrayList()), { ArrayMessage(ArrayList(it.values)) })

    companion object {
        @JvmStatic fun newBuilder() = Builder()
        @JvmStatic fun addValue(array: ArrayMessage, value: ValueMessage) {
            array.values.add(value)
        }
    }
}
