/*
 * A singleton function that casts its argument to a context element and returns it only when it
 * extends AbstractCoroutineContextElement, otherwise null.
 */
package coroutines

import kotlin.coroutines.AbstractCoroutineContextElement as AbstractContextElement
import kotlin.coroutines.CoroutineContext.Element as ContextElement

object ElementCaster : Function1<Any?, Any?> {
    override fun invoke(param1: Any?): Any? {
        val element = param1 as ContextElement
        return if (element is AbstractContextElement) element else null
    }
}
