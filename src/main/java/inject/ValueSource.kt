package inject

/** Supplies a value. */
interface ValueSource {
    fun get(): Any
}
