package widget

/** Told of status, progress and removed data. */
interface StateListener {
    fun onStatusChanged(event: Int)
    fun onProgress(state: Int, rate: Float)
    fun onDataRemoved(event: Int)
}
