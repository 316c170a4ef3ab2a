package errors

/** A failure after which the work may be tried again. */
open class RetryableException(message: String?) : Exception(message)
