package inputcontent

import android.content.ClipDescription
import android.net.Uri

/** Input content from API 25: holds the content uri, its description and link uri. */
class PlatformInputContent(
    @JvmField val uri: Uri?,
    @JvmField val description: ClipDescription?,
    @JvmField val linkUri: Uri?
)
