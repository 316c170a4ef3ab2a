package app.diagnostics

import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * A tap on a path field opens the file picker; the pick goes through FileNameShortener.
 */
class PathClickListener(
    val onFileSelected: (Any?) -> Any?,
    val editText: TextInputEditText,
    val fragment: UsbDeviceFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        fragment.launchFilePicker(FileNameShortener(onFileSelected, editText, fragment))
    }
}
