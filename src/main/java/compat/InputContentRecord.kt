package compat

import android.content.ClipDescription
import android.net.Uri

/** Input content before API 25: holds the content uri, its description and link uri. */
class InputContentRecord(
    @JvmField val uri: Uri?,
    @JvmField val description: ClipDescription?,
    @JvmField val linkUri: Uri?,
    @JvmField val kind: Int
)
