package app.diagnostics

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

/**
 * "Update now" opens the update URL; a forced update also closes the activity, which can't be used
 * without updating.
 */
class UpdateConfirmListener(val url: String, val activity: Activity, val isForceUpdate: Boolean) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            android.util.Log.e("ErosCore", "Could not open $url", e)
        }
        if (isForceUpdate) activity.finish()
    }
}
