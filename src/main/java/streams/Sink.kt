package streams

/** Receives emitted values. */
interface Sink
