/*
 * Sentinel naming FieldValue.serverTimestamp; parsing it adds a server-time transform.
 */
package app.values

class TimestampSentinel : SentinelValue() {
    override fun methodName() = "FieldValue.serverTimestamp"
}
