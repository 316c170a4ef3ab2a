package supply

/** Supplies a component. */
interface ComponentSource {
    fun get(): Any?
}
