package app.service

// A connected Play services client and the remote service it is bound to.
interface RemoteClient {
    fun getService(): Any?
}
