/*
 * Wraps one value that callers replace atomically by compare-and-set through a shared field
 * updater.
 */
package app.flow

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

// Holds a state that is replaced only by compare-and-set.
class StateHolder(initial: Any?) {
    /**
     * The updater finds this field by name and needs it volatile; renaming it breaks STATE.
     */
    @Volatile
    @JvmField
    var state: Any? = initial

    fun compareAndSetState(expect: Any?, update: Any?) = STATE.compareAndSet(this, expect, update)

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<StateHolder, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(StateHolder::class.java, Any::class.java, "state")
    }
}
