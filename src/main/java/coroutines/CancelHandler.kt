package coroutines

/**
 * Runs when a continuation is cancelled; CompletedContinuation only holds it.
 */
abstract class CancelHandler
