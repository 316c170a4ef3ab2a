package picker

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.diagnostics.UsbDeviceFragment

/**
 * Hands the Uri the picker returned to the fragment's pending file selection; a cancelled pick
 * leaves the field as it was.
 */
class FilePickerCallback(val fragment: UsbDeviceFragment, val requestCode: Int) : ActivityResultCallback<ActivityResult?> {
    override fun onActivityResult(result: ActivityResult?) {
        val uri = result?.data?.data
        if (result?.resultCode == Activity.RESULT_OK && uri != null) {
            fragment.pendingFileSelection?.invoke(uri)
        }
        fragment.pendingFileSelection = null
    }
}
