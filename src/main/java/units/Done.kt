package units

/** The value of work that completed with no result. */
class Done private constructor() {
    companion object {
        @JvmField val INSTANCE = Done()
    }
}
