/*
 * Handles a pick in the language list. It stores and applies the chosen code, refreshes the
 * settings button label and closes the list. It then shows a non-cancelable restart prompt whose
 * OK button runs SettingsDialogClickListener mode 2.
 */
package app.diagnostics

import android.content.DialogInterface
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oops.eros.DataHelper
import com.oops.eros.R
import com.oops.eros.ErosApplication

class LanguageClickListener(
    val languageCodes: Array<String>,
    val fragment: SettingsFragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // which indexes languageCodes directly, so the dialog items must be listed in the same
        // order as this array.
        val langCode = languageCodes[which]
        val app = fragment.requireActivity().application
        // If the application is not ErosApplication, nothing is stored, but the label is still
        // refreshed and the prompt still shown.
        if (app is ErosApplication) {
            // The fragment must still be attached when the language is stored
            fragment.requireContext()
            DataHelper.setString("app_language", langCode)
            ErosApplication.applyAppLocale(langCode)
        }
        fragment.updateLanguageLabel()
        dialog.dismiss()

        // Avoids stacking a second restart prompt when one is already visible.
        fragment.languageDialog?.let { if (it.isShowing) return }

        val restartMsg = fragment.getString(R.string.restart_to_apply_language)
        val restartListener = SettingsDialogClickListener(2, fragment)
        fragment.languageDialog = MaterialAlertDialogBuilder(fragment.requireContext()).apply {
            setMessage(restartMsg)
            setPositiveButton(android.R.string.ok, restartListener)
            setCancelable(false)
        }.show()
    }
}
