package app.diagnostics

import android.content.DialogInterface

/**
 * The OK button of the support dialogs; mode 3 is the donors dialog, 4 a question's answer. Both
 * close the dialog.
 */
class PositiveButtonListener(val mode: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
