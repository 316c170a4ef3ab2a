/*
 * A two-argument function object whose behaviour is fixed by the integer it is built with; two
 * shared instances cover kinds 0 and 1.
 */
package coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element as ContextElement

// Fold step chosen by kind: 0 adds the element to the context, 1 keeps the accumulated flag.
class ContextFold(
    private val kind: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(param1: Any?, param2: Any?): Any? {
        // Any kind other than 1 behaves like kind 0.
        return when (kind) {
            0 -> {
                (param1 as CoroutineContext).plus(param2 as ContextElement)
            }
            1 -> {
                val active = param1 as Boolean
                // The cast only rejects non-elements; the flag passes through unchanged, so (true,
                // element) returns true.
                param2 as ContextElement
                active
            }
            else -> (param1 as CoroutineContext).plus(param2 as ContextElement)
        }
    }

    companion object {
        @JvmField
        val PLUS = ContextFold(0)
        @JvmField
        val ACTIVE_CHECK = ContextFold(1)
    }
}
