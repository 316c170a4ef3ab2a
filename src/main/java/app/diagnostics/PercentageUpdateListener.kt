/*
 * A callback that receives the progress percentage as a string.
 */
package app.diagnostics

interface PercentageUpdateListener {
    fun updatePercentage(percentage: String)
}
