package scheduling

/** A scheduled token refresh: holds the refresher it runs for. */
class RefreshTask(@JvmField val tokenRefresher: Any)
