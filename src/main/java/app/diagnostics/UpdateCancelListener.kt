package app.diagnostics

import android.app.Activity
import android.content.DialogInterface

/**
 * A cancelled forced-update dialog closes the activity.
 */
class UpdateCancelListener(val activity: Activity) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        activity.finish()
    }
}
