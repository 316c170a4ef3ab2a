package functions

import kotlin.jvm.internal.Lambda

/** A lambda of one argument. */
abstract class UnaryLambda : Lambda<Any?>(1)
