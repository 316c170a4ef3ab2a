package app.values

// A value that stands for an operation rather than data.
abstract class SentinelValue {
    abstract fun methodName(): String
}
