package app.content

import android.content.ClipData
import android.view.ContentInfo

// The parts of a platform ContentInfo.
interface ContentData {
    fun clip(): ClipData
    fun flags(): Int
    fun wrapped(): ContentInfo
    fun source(): Int
}
