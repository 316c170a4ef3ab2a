/*
 * The private constructor leaves DEFAULT as the only instance.
 */
package app.util

class ConvertOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT = ConvertOptions()
    }
}
