package app.sync

object Symbols {
    // Stored in place of null.
    @JvmField
    val NULL = Any()
}
