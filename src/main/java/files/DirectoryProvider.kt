package files

import common.Snapshot
import java.io.File

/** Gives the directories an app component stores its files in. */
interface DirectoryProvider {
    fun getCacheDir(): File
    fun getBackupDir(): File
    fun getCodeCacheDir(): File
    fun getNoBackupDir(): File
    fun getDataDir(): File
    fun getLogDir(): File
    fun resolveCache(): Snapshot?
}
