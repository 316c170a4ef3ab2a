/*
 * A single-method interface, usable as a lambda, that supplies a ViewEngine.
 */
package app.core

fun interface EngineHolder {
    fun engine(): ViewEngine
}
