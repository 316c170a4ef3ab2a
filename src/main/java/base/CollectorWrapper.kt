package base

import streams.Sink

/** Wraps a sink for an inner emit; kind selects the wrapping. */
class CollectorWrapper(@JvmField val sink: Sink, @JvmField val kind: Int)
