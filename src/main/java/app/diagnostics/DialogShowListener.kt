package app.diagnostics

import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * Makes the links in the shown dialog's message clickable.
 */
class DialogShowListener(val dialog: AlertDialog) : android.content.DialogInterface.OnShowListener {
    override fun onShow(d: android.content.DialogInterface) {
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
