/*
 * When a confirmation dialog is dismissed without a choice, turns the setting back off. Mode 0
 * clears NAND erase in DataHelper and its switch; any other mode clears T-Flash.
 */
package app.diagnostics

import android.content.DialogInterface
import com.oops.eros.DataHelper

class SettingsDialogCancelListener(
    val target: SettingsFragment,
    val mode: Int
) : DialogInterface.OnCancelListener {

    override fun onCancel(dialog: DialogInterface) {
        when (mode) {
            0 -> {
                DataHelper.nandErase = false
                target.nandEraseSwitch.isChecked = false
            }
            else -> {
                DataHelper.tFlash = false
                target.tFlashSwitch.isChecked = false
            }
        }
    }
}
