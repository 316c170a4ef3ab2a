package app.mutation

// Sets a field to the time the server applies the write.
class ServerTimeOperation private constructor() {
    companion object {
        @JvmField
        val INSTANCE = ServerTimeOperation()
    }
}
