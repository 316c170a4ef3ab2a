/*
 * One dialog listener serves several buttons and picks its action by mode. Modes 0, 1, 3 and 4
 * write nandErase or tFlash into DataHelper and mirror the value onto the SettingsFragment switch.
 * Mode 2 restarts the app. Any other mode opens developer settings from a UsbDeviceFragment and
 * ends the process. The target is cast per mode, so a mismatched fragment throws
 * ClassCastException.
 */
package app.diagnostics

import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.fragment.app.Fragment
import com.oops.eros.DataHelper
import com.oops.eros.R

class SettingsDialogClickListener(
    val mode: Int,
    val target: Fragment
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                // If the value changes, setting isChecked also fires the switch's
                // SettingToggleListener.
                DataHelper.nandErase = true
                (target as SettingsFragment).nandEraseSwitch.isChecked = true
            }
            1 -> {
                DataHelper.nandErase = false
                (target as SettingsFragment).nandEraseSwitch.isChecked = false
            }
            2 -> {
                // Relaunch the launcher activity in a fresh task and end this process
                val f = target as SettingsFragment
                val launchIntent = f.requireContext().packageManager.getLaunchIntentForPackage(
                    f.requireContext().packageName
                )
                // Without a launch intent or component, nothing happens and the process keeps
                // running.
                launchIntent?.component?.let {
                    val intent = Intent.makeRestartActivityTask(it)
                    f.requireContext().startActivity(intent)
                    // Exiting after starting the task makes the relaunched activity come up in a
                    // new process.
                    Runtime.getRuntime().exit(0)
                }
            }
            3 -> {
                DataHelper.tFlash = true
                (target as SettingsFragment).tFlashSwitch.isChecked = true
            }
            4 -> {
                DataHelper.tFlash = false
                (target as SettingsFragment).tFlashSwitch.isChecked = false
            }
            else -> {
                val f = target as UsbDeviceFragment
                try {
                    // A missing settings activity is caught and reported by toast instead of
                    // crashing.
                    f.startActivity(Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"))
                } catch (e: Exception) {
                    f.erosBridge.showToast(f.getString(R.string.developer_settings_unavailable))
                }
                dialog.dismiss()
                // The process is killed whether or not the settings screen opened.
                Process.killProcess(Process.myPid())
            }
        }
    }
}
