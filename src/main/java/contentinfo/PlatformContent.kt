package contentinfo

import android.view.ContentInfo

/** Holds a platform ContentInfo. */
class PlatformContent(@JvmField val info: ContentInfo)
