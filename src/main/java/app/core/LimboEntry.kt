package app.core

import app.model.DocumentId

// A document in limbo, and whether the backend has sent it.
class LimboEntry(@JvmField val key: DocumentId, @JvmField val received: Boolean)
