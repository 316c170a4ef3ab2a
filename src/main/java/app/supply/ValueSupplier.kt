/*
 * Supplier whose get returns one value per call, possibly null.
 */
package app.supply

interface ValueSupplier {
    fun get(): Any?
}
