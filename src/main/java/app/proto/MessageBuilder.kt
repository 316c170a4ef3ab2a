package app.proto

// Builds a message in place: instance holds it, copyOnWrite() copies it first if build() has
// already handed it out.
open class MessageBuilder<T : Any>(@JvmField var instance: T, private val copy: (T) -> T) {
    private var built = false

    fun copyOnWrite() {
        if (built) {
            instance = copy(instance)
            built = false
        }
    }

    fun build(): T {
        built = true
        return instance
    }
}
