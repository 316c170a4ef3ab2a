package holders

/** Holds one value. */
class MultiHolder(@JvmField val value: Any)
