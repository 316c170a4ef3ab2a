package app.diagnostics

import android.view.View
import com.google.android.material.textfield.TextInputEditText

/**
 * A long tap on a path field clears it and forgets its Uri.
 */
class PathLongClickListener(
    val onFileSelected: (Any?) -> Any?,
    val editText: TextInputEditText,
    val fragment: UsbDeviceFragment
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        editText.setText("")
        onFileSelected.invoke(null)
        return true
    }
}
