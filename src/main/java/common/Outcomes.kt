package common

/** Builds outcomes for a PendingResult. */
object Outcomes {
    /** A failed kotlin.Result holding the exception. */
    @JvmStatic
    fun failure(exception: Throwable): Any = Result.failure<Any?>(exception)
}
