/*
 * Launch gate that asks the user to exempt the app from battery optimization before opening
 * ErosCore, and repeats the request each time the user returns from settings still unexempted,
 * unless the stored IS_SCANNING flag is set. It applies the same saved-or-system language choice
 * as ErosCore.
 */
package com.oops.eros

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.LocaleList
import android.os.PowerManager
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.LocaleListCompat

import com.oops.eros.databinding.ActivityMainBinding

import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Lazy because packageName reads the base context, which is not yet attached while property
     * initializers run.
     */
    val packageNameLazy = lazy { packageName }

    val batteryOptimizationAction =
        "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"

    /**
     * Registered as a field initializer, since launchers must be registered before the activity is
     * started. On return from settings, a stored IS_SCANNING of true opens ErosCore; otherwise
     * requestBatteryExemption runs again, which proceeds if the exemption was granted or reopens
     * settings.
     */
    val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val isScanning = DataHelper.getBoolean(Constants.IS_SCANNING, false)
        if (isScanning) {
            startActivity(Intent(this, ErosCore::class.java))
            finish()
        } else {
            requestBatteryExemption()
        }
    }

    var toast: Toast? = null

    /**
     * Same language precedence as ErosCore: non-empty saved value, then a supported first system
     * language, then "en"; unlike ErosCore it does not check the application class.
     */
    override fun attachBaseContext(newBase: Context) {
        val savedLang = DataHelper.getString("app_language", null)

        val langToUse = when {
            !savedLang.isNullOrEmpty() -> {
                savedLang
            }
            else -> {
                val systemLanguages = LocaleListCompat.wrap(LocaleList.getAdjustedDefault())
                val systemLocale = systemLanguages.get(0)
                if (systemLocale != null) {
                    if (ErosApplication.isSupportedLanguage(systemLocale.language)) {
                        systemLocale.language
                    } else {
                        "en"
                    }
                } else {
                    "en"
                }
            }
        }

        val locale = Locale(langToUse)

        val configuration = newBase.resources.configuration
        configuration.setLocale(locale)

        val newContext = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(newContext)
    }

    fun requestBatteryExemption() {
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager

        if (powerManager.isIgnoringBatteryOptimizations(packageNameLazy.value)) {
            startActivity(Intent(this, ErosCore::class.java))
            finish()
        } else {

            val message = getString(R.string.battery_exemption_needed_message)

            // The previous toast is cancelled first so repeated requests do not queue messages;
            // the new one uses the application context.
            toast?.cancel()

            toast = Toast.makeText(application, message, Toast.LENGTH_LONG)

            toast?.show()

            val intent = Intent(batteryOptimizationAction).apply {
                data = Uri.parse("package:${packageNameLazy.value}")
            }

            // If the settings screen cannot be launched, for example when no activity handles the
            // action, the app continues to ErosCore without the exemption.
            try {
                settingsLauncher.launch(intent)
            } catch (e: Exception) {
                startActivity(Intent(this, ErosCore::class.java))
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val binding = ActivityMainBinding.inflate(layoutInflater)

        setContentView(binding.root)

        requestBatteryExemption()
    }
}
