package streams

import async.Resumable

/** Emits values into a sink; returns the suspend marker if it suspends. */
interface Source {
    fun emit(consumer: Sink, tasks: Resumable): Any?
}
