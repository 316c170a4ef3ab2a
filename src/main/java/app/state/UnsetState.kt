package app.state

// The state before any has been set.
class UnsetState private constructor() : SyncState(0) {
    companion object {
        @JvmField
        val INSTANCE = UnsetState()
    }
}
