package content

import android.net.Uri
import android.os.Bundle

/** Builds a ContentPayload step by step. */
interface ContentBuilder {
    fun buildContent(): ContentPayload
    fun setFlags(flags: Int)
    fun applyExtras(extras: Bundle?)
    fun applyUri(uri: Uri?)
}
