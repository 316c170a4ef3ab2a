package coroutines

import context.ContextElement
import context.ContextKey

/**
 * Holds the cast function and flattens chains of keys to one root.
 */
class TopLevelKey(
    baseKey: ContextKey,
    private val elementCast: (ContextElement) -> Any?
) :
    ContextKey {
        // Nested keys always point at the outermost base key.
        val topKey: ContextKey = if (baseKey is TopLevelKey) baseKey.topKey else baseKey
    }
