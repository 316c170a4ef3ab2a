/*
 * Runs a tab button's action by its code, casting the fragment to the type each code belongs to,
 * so a wrong pairing throws ClassCastException. Code 6 starts a flash on an IO coroutine with the
 * current settings; code 7 opens a language list dialog.
 */
package app.diagnostics

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oops.eros.DataHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The tabs' buttons: 0-3 the support actions of ActionClickListener, 4 clears the console, 6
 * starts a flash from the device tab, 7 opens the language chooser.
 */
class FragmentClickListener(val fragment: Fragment, val code: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (code) {
            4 -> DataHelper.clearConsole()
            6 -> {
                val f = fragment as UsbDeviceFragment
                // A running flash is never started twice.
                if (DataHelper.isErosRunning) return
                // With no file descriptor, an info dialog is shown and no flash starts.
                if (f.fileDescriptor == null) {
                    f.showInfoDialog()
                    return
                }
                // Empty slots are dropped and the order is kept: with only AP and CSC chosen the
                // list is [AP, CSC].
                val uris = ArrayList(listOfNotNull(f.bootloaderUri, f.appUri, f.cpUri, f.cscUri, f.umsUri))
                // Set on this thread before launching, so a second tap returns at the check above.
                DataHelper.isErosRunning = true
                CoroutineScope(Dispatchers.IO).launch {
                    ErosExecuteCoroutine(
                        f.erosBridge, uris, DataHelper.autoReboot, DataHelper.dvif, DataHelper.slotB,
                        DataHelper.nandErase, DataHelper.tFlash, 0, false
                    )
                }
            }
            7 -> {
                val f = fragment as SettingsFragment
                // Keys and values come from one map in matching order, so a tapped label's index
                // picks its code.
                val codes = DataHelper.supportedLanguages.keys.toTypedArray()
                val labels = DataHelper.supportedLanguages.values.map { f.getString(it) }.toTypedArray()
                MaterialAlertDialogBuilder(f.requireContext())
                    .setItems(labels, LanguageClickListener(codes, f))
                    .show()
            }
            else -> ActionClickListener(fragment as SupportFragment, code).onClick(v)
        }
    }
}
