package app.diagnostics

import android.view.View
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oops.eros.R

/**
 * Shows a title and message dialog from the two string resource ids in labelIds.
 */
class InfoDialogClickListener(private val fragment: SupportFragment, private val labelIds: Pair<Int, Int>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val title: String =
            fragment.getString(labelIds.first)
        val message: String =
            fragment.getString(labelIds.second)

        // This uses the same openDialog guard as ActionClickListener, so this dialog will not
        // open while any dialog tracked there is showing.
        if (fragment.openDialog == null || !fragment.openDialog!!.isShowing()) {
            val builder = MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                    fragment.getString(R.string.ok),
                    PositiveButtonListener(4)
                )
            fragment.openDialog = builder.show()
        }
    }
}
