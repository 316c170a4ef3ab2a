/*
 * Checks ContextFold, ElementCaster and TopLevelKey with a CoroutineName and a Job: the folded
 * context must return each element by its key, and a twice-wrapped key must still lead to
 * CoroutineName.
 */
package coroutines

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.coroutines.EmptyCoroutineContext

// 5. coroutines/
class CoroutinesTest {
    @Test
    fun foldsCastsAndKeys() {
        val name = CoroutineName("eros")
        val job = Job()
        val context = ContextFold.PLUS(ContextFold.PLUS(EmptyCoroutineContext, name), job) as kotlin.coroutines.CoroutineContext
        assertSame(name, context[CoroutineName])
        assertSame(job, context[Job])
        // ACTIVE_CHECK is expected to give back the flag it is passed, whichever element comes
        // with it.
        assertEquals(true, ContextFold.ACTIVE_CHECK(true, name))
        assertEquals(false, ContextFold.ACTIVE_CHECK(false, job))

        assertSame(name, ElementCaster(name))
        assertNull(ElementCaster(job))

        val inner = TopLevelKey(CoroutineName, ElementCaster)
        assertSame(CoroutineName, inner.topKey)
        assertSame(CoroutineName, TopLevelKey(inner, ElementCaster).topKey)
    }
}
