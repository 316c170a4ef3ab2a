/*
 * A sync state whose level is always 0, as UnsetState's is.
 */
package app.state

class IdleState : SyncState(0)
