package await

/**
 * A suspended call waiting for a result: resumeWith takes the value, or a failure from
 * common.Outcomes; cancel ends it.
 */
interface PendingResult<T> {
    fun resumeWith(result: Any?)
    fun cancel(cause: Throwable?): Boolean
}
