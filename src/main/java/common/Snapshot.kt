package common

/** A cached state returned by DirectoryProvider.resolveCache. */
open class Snapshot
