/*
 * Turns check-state changes from the settings switches into DataHelper flags, choosing the action
 * by the integer mode given at construction. Modes 0 to 2 set a flag and persist it with
 * DataHelper.setBoolean while holding the target fragment's monitor. Modes 3 and 4, when checked,
 * open a confirmation dialog stored in the fragment's confirmDialog and pass the outcome to
 * SettingsDialogClickListener and SettingsDialogCancelListener; unchecking clears the flag
 * directly. Any other mode treats target as a Chip and forwards the event to the listener read
 * reflectively from it.
 */
package app.diagnostics

import android.widget.CompoundButton
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.oops.eros.DataHelper
import com.oops.eros.R

// The chip's own listener, which Chip keeps private.
private val Chip.onCheckedChangeListener: CompoundButton.OnCheckedChangeListener?
    get() = Chip::class.java.getDeclaredField("onCheckedChangeListener")
        .apply { isAccessible = true }.get(this) as CompoundButton.OnCheckedChangeListener?

// Handles the option switches; NAND erase and T-Flash ask for confirmation before they are enabled.
class SettingToggleListener(val target: Any, val mode: Int) :
    CompoundButton.OnCheckedChangeListener {
    // target must be a SettingsFragment for modes 0 to 4 and a Chip for any other mode; the wrong
    // type throws ClassCastException at the cast.
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                val fragment = target as SettingsFragment
                // Locking the fragment keeps the in-memory flag and its persisted value changing
                // together, relative to any other code that locks the same fragment.
                synchronized(fragment) {
                    DataHelper.autoReboot = isChecked
                    DataHelper.setBoolean("auto_reboot", isChecked)
                }
            }
            1 -> {
                val fragment = target as SettingsFragment
                synchronized(fragment) {
                    DataHelper.dvif = isChecked
                    DataHelper.setBoolean("device_info", isChecked)
                }
            }
            2 -> {
                val fragment = target as SettingsFragment
                synchronized(fragment) {
                    DataHelper.slotB = isChecked
                    DataHelper.setBoolean("slot_b", isChecked)
                }
            }
            3 -> {
                val fragment = target as SettingsFragment
                val dialog = fragment.confirmDialog
                // While a dialog is already showing, the event is ignored entirely, unchecking
                // included, so a repeated toggle never stacks a second dialog.
                if (dialog == null || !dialog.isShowing) {
                    if (isChecked) {
                        fragment.confirmDialog = MaterialAlertDialogBuilder(fragment.requireContext())
                            .setTitle(fragment.getString(R.string.warning_title))
                            .setMessage(fragment.getString(R.string.nand_erase_warning))
                            .setPositiveButton(fragment.getString(R.string.yes), SettingsDialogClickListener(0, fragment))
                            .setNegativeButton(fragment.getString(R.string.no), SettingsDialogClickListener(1, fragment))
                            .setOnCancelListener(SettingsDialogCancelListener(fragment, 0))
                            .setCancelable(true)
                            .show()
                    } else {
                        // Only the in-memory flag is cleared; unlike modes 0 to 2, nothing is
                        // written through setBoolean.
                        DataHelper.nandErase = false
                    }
                }
            }
            4 -> {
                val fragment = target as SettingsFragment
                val dialog = fragment.confirmDialog
                if (dialog == null || !dialog.isShowing) {
                    if (isChecked) {
                        fragment.confirmDialog = MaterialAlertDialogBuilder(fragment.requireContext())
                            .setTitle(fragment.getString(R.string.warning_title))
                            .setMessage(fragment.getString(R.string.tflash_warning))
                            .setPositiveButton(fragment.getString(R.string.yes), SettingsDialogClickListener(3, fragment))
                            .setNegativeButton(fragment.getString(R.string.no), SettingsDialogClickListener(4, fragment))
                            .setOnCancelListener(SettingsDialogCancelListener(fragment, 1))
                            .setCancelable(true)
                            .show()
                    } else {
                        DataHelper.tFlash = false
                    }
                }
            }
            else -> {
                // Forward to the chip's own listener
                (target as Chip).onCheckedChangeListener?.onCheckedChanged(buttonView, isChecked)
            }
        }
    }
}
