/*
 * hardAssert does nothing when its condition holds; otherwise fail formats the message and throws
 * an AssertionError.
 */
package app.check

// Internal consistency checks: a failed one throws.
object Assertions {
    @JvmStatic
    fun fail(format: String, vararg args: Any?) {
        throw AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, *args))
    }

    @JvmStatic
    fun hardAssert(condition: Boolean, format: String, vararg args: Any?) {
        if (!condition) fail(format, *args)
    }
}
