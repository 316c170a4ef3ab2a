/*
 * A final sync state at the level the caller gives.
 */
package app.state

class FinalState(level: Int) : SyncState(level)
