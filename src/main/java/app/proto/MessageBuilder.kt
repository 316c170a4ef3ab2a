package app.proto

// Builds a message in place: b holds it, d() copies it first if b() has already handed it out.
open class MessageBuilder<T : Any>(@JvmField var b: T, private val copy: (T) -> T) {
    private var built = false

    fun d() {
        if (built) {
            b = copy(b)
            built = false
        }
    }

    fun b(): T {
        built = true
        return b
    }
}
