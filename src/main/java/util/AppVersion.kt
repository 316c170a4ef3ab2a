package util

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat

object AppVersion {
    /**
     * The installed version code, narrowed to Int like the Remote Config values it is compared with.
     */
    @JvmStatic
    fun getVersionCode(context: Context): Int {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return PackageInfoCompat.getLongVersionCode(info).toInt()
    }
}
