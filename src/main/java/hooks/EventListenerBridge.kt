package hooks

/** Passes events on to the target; kind selects how. */
class EventListenerBridge(@JvmField val target: Any, @JvmField val kind: Int)
