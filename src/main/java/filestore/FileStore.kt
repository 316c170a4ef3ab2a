package filestore

import java.io.File

/**
 * Holds the directories of a store; root holds the data directory (content) and the snapshot
 * kept with it (extra).
 */
class FileStore(
    @JvmField val root: Root,
    @JvmField val cacheDir: File,
    @JvmField val backupDir: File,
    @JvmField val codeCacheDir: File,
    @JvmField val noBackupDir: File,
    @JvmField val logDir: File
) {
    class Root(@JvmField val content: Any?, @JvmField val extra: Any?)
}
