/*
 * An active sync state at the level the caller gives.
 */
package app.state

class ActiveState(level: Int) : SyncState(level)
