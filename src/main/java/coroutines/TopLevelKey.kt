package coroutines

import kotlin.coroutines.CoroutineContext.Element as ContextElement
import kotlin.coroutines.CoroutineContext.Key as ContextKey

/**
 * Holds the cast function and flattens chains of keys to one root.
 */
class TopLevelKey(
    baseKey: ContextKey<*>,
    private val elementCast: (ContextElement) -> Any?
) :
    ContextKey<ContextElement> {
        // Nested keys always point at the outermost base key.
        val topKey: ContextKey<*> = if (baseKey is TopLevelKey) baseKey.topKey else baseKey
    }
