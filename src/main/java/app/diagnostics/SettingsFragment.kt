/*
 * Builds the settings screen. Each switch is loaded from its DataHelper value and then bound to a
 * SettingToggleListener. The listener gets its own mode number: 0 auto reboot, 1 dvif, 2 slot B, 3
 * NAND erase, 4 T-Flash. The language button shows the label for the stored code and uses
 * FragmentClickListener mode 7. The switch fields and languageDialog are public so the dialog
 * listeners can flip switches and track the restart prompt. The lateinit views must not be touched
 * before onCreateView has run.
 */
package app.diagnostics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.oops.eros.DataHelper
import com.oops.eros.R
import com.oops.eros.OnBackPressed

class SettingsFragment : Fragment(), OnBackPressed {
    lateinit var autoRebootSwitch: SwitchMaterial
    lateinit var slotBSwitch: SwitchMaterial
    lateinit var nandEraseSwitch: SwitchMaterial
    lateinit var tFlashSwitch: SwitchMaterial
    lateinit var dvifSwitch: SwitchMaterial
    lateinit var languageSelectorButton: MaterialButton
    var languageDialog: AlertDialog? = null
    var confirmDialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.settings_fragment, container, false)

        autoRebootSwitch = root.findViewById(R.id.autoRebootSwitch)
        // The checked state is set before the listener is attached, so loading saved values does
        // not fire the toggle handlers.
        autoRebootSwitch.isChecked = DataHelper.autoReboot
        autoRebootSwitch.setOnCheckedChangeListener(
                SettingToggleListener(this, 0))

        dvifSwitch = root.findViewById(R.id.dvif_check)
        dvifSwitch.isChecked = DataHelper.dvif
        dvifSwitch.setOnCheckedChangeListener(
                SettingToggleListener(this, 1))

        slotBSwitch = root.findViewById(R.id.slotBSwitch)
        slotBSwitch.isChecked = DataHelper.slotB
        slotBSwitch.setOnCheckedChangeListener(
                SettingToggleListener(this, 2))

        nandEraseSwitch = root.findViewById(R.id.nandSwitch)
        nandEraseSwitch.isChecked = DataHelper.nandErase
        nandEraseSwitch.setOnCheckedChangeListener(
                SettingToggleListener(this, 3))

        tFlashSwitch = root.findViewById(R.id.tFlashSwitch)
        tFlashSwitch.isChecked = DataHelper.tFlash
        tFlashSwitch.setOnCheckedChangeListener(
                SettingToggleListener(this, 4))

        languageSelectorButton = root.findViewById(R.id.languageButton)
        updateLanguageLabel()
        languageSelectorButton.setOnClickListener(FragmentClickListener(this, 7))

        return root
    }

    /**
     * Also called by LanguageClickListener after a new code is stored, so the button text follows
     * the change without rebuilding the view.
     */
    fun updateLanguageLabel() {
        val currentCode = DataHelper.getString("app_language", "")
        val supportedLanguages = DataHelper.supportedLanguages
        // getString may return null, and null is turned into a non-null map key here.
        val safeCode = (currentCode) ?: ""
        // supportedLanguages maps a language code to a string resource; any code missing from the
        // map falls back to the generic language_select label.
        val labelRes = supportedLanguages[safeCode] ?: R.string.language_select
        languageSelectorButton.text = getString(labelRes)
    }

    /**
     * Settings keeps no inner state to step back through, so back goes on to the tab handling.
     */
    override fun onBackPressed(): Boolean = false
}
