package app.collection

// A set of document keys that is never changed: insert returns a new set.
class ImmutableKeySet(private val keys: Set<Any?> = emptySet()) {
    fun insert(key: Any?) = ImmutableKeySet(keys + key)
}
