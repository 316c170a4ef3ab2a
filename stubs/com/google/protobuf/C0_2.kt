// Stand-in for the obfuscated lite protobuf Timestamp: y() makes a builder (d() readies it, b is
// the message, b() builds), t and u set seconds and nanos, w() and x() read them.
package com.google.protobuf

class C0_2 private constructor() {
    private var seconds = 0L
    private var nanos = 0

    fun w() = seconds
    fun x() = nanos

    class Builder {
        @JvmField val b = C0_2()

        fun d() {}

        fun b() = b
    }

    companion object {
        @JvmStatic fun y() = Builder()
        @JvmStatic fun t(m: C0_2, seconds: Long) { m.seconds = seconds }
        @JvmStatic fun u(m: C0_2, nanos: Int) { m.nanos = nanos }
    }
}
