package events

import async.Resumable
import base.CollectorWrapper

/** A source of values emitted into a wrapped collector; may return the suspend marker. */
interface FragmentClickListener {
    fun emit(collector: CollectorWrapper, tasks: Resumable): Any?
}
