/*
 * Sentinel that reports FieldValue.delete as its name in error messages.
 */
package app.values

class DeleteSentinel : SentinelValue() {
    override fun methodName() = "FieldValue.delete"
}
