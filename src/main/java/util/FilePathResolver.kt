package util

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

object FilePathResolver {
    /**
     * The display name the content provider gives for the Uri, else its last path segment, else
     * "Unknown".
     */
    @JvmStatic
    fun getFileName(context: Context, uri: Uri): String {
        var name: String? = null
        if (uri.scheme == "content") {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
        }
        return name ?: uri.lastPathSegment ?: "Unknown"
    }
}
