package auth

import android.os.Handler
import java.util.logging.Logger

/**
 * Refresh state of a token: the retry delay in seconds, the next refresh time in milliseconds,
 * and the handler and runnable a refresh is posted with.
 */
class TokenRefresher(
    @JvmField val mainHandler: Handler,
    @JvmField val refreshRunnable: Runnable
) {
    @JvmField var retryDelaySeconds: Long = 0L
    @JvmField var nextRefreshMillis: Long = 0L

    companion object {
        @JvmField val logger: Logger = Logger.getLogger("TokenRefresher")
    }
}
