package app.state

// A sync state; a higher level is further along.
open class SyncState(@JvmField val level: Int)
