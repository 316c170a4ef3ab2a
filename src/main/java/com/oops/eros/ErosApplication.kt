/*
 * Sets the app's language before any component is created and wires up Firebase at startup.
 * attachBaseContext first initializes DataHelper, then reads the stored language code. On first
 * launch it stores the system language, or "en" when that language is not supported, and wraps the
 * base context in that locale. onConfigurationChanged reapplies the stored code through AppCompat,
 * and onCreate sets up remote config defaults, forces ErosCore to load and signs in anonymously
 * when no user exists.
 */
package com.oops.eros

import android.app.Application
import android.content.ContentValues.TAG
import android.content.Context
import android.content.res.Configuration
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.Locale

class ErosApplication : Application() {

    override fun attachBaseContext(base: Context) {
        DataHelper.init(base)
        // orEmpty turns a missing key into "", so a missing key and a stored empty code both take
        // the first-launch branch.
        var appLanguage = DataHelper.getString(DataHelper.APP_LANGUAGE_KEY, null).orEmpty()

        // First launch: use the system language when it is supported, otherwise English.
        if (appLanguage.isEmpty()) {
            val locales = LocaleListCompat.getAdjustedDefault()
            // Example: a system locale of de-DE yields "de", which is supported and gets stored; a
            // language code that is not a key in supportedLanguages falls back to "en".
            appLanguage = getDefaultLocale(locales)?.language?.takeIf { isSupportedLanguage(it) } ?: "en"
            DataHelper.setString(DataHelper.APP_LANGUAGE_KEY, appLanguage)
        }
        // After the branch above the code is never empty, so the early return in
        // updateBaseContextLocale is not reached from here.
        super.attachBaseContext(updateBaseContextLocale(base, appLanguage))
    }

    fun updateBaseContextLocale(context: Context, languageCode: String): Context {
        if (languageCode.isEmpty()) return context

        val locale = Locale(languageCode)
        // Changes the JVM-wide default locale, which also affects formatting for the rest of the
        // process.
        Locale.setDefault(locale)

        val resources = context.resources
        val config = resources.configuration
        config.setLocale(locale)
        // Needed so right-to-left languages such as ar and fa flip the layout.
        config.setLayoutDirection(locale)

        return context.createConfigurationContext(config)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val appLanguage = DataHelper.getString(DataHelper.APP_LANGUAGE_KEY, null)
        // With no stored choice the locales AppCompat already has are left untouched.
        if (appLanguage.isNullOrEmpty()) return

        applyAppLocale(appLanguage)
    }

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)

        val remoteConfigDefaults = mapOf(
            "force_update_required" to false,
            "force_update_version_code" to 1,
            "latest_version_name" to "1.0.0",
            "update_apk_url" to "chrome://dino",
            "optional_update_available" to false,
            "optional_update_version_code" to 1,
        )
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // The defaults apply until fetched values are activated.
        remoteConfig.setDefaultsAsync(remoteConfigDefaults)
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(600L)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        // The completion result is ignored; once activated, values are visible to later reads.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener { }

        // Class.forName initializes the class and runs its static initializers now; a failure is
        // only logged and startup continues.
        try { Class.forName(ErosCore::class.java.name) } catch (e: ClassNotFoundException) {Log.e(TAG, "Failed to ensure NativeLib initialization", e)}
        val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()
        val existingUser = firebaseAuth.currentUser

        // A signed-in user persisted from an earlier run is reused, so anonymous sign-in happens
        // only when none exists.
        if (existingUser == null) {

            firebaseAuth.signInAnonymously()
                .addOnCompleteListener { }

        } else {
            Log.d(TAG, "User already signed in (UID: ${existingUser.uid})")
        }
    }

    private fun getDefaultLocale(locales: LocaleListCompat): Locale? {
        // Returns the first entry of the adjusted list, or null when the list is empty.
        return locales.get(0)
    }

    companion object {
        @JvmStatic
        fun applyAppLocale(languageCode: String) {
            val localesToApply = if (languageCode.isEmpty()) {
                // AppCompat treats an empty list as following the system locales.
                LocaleListCompat.getEmptyLocaleList()
            } else {
                LocaleListCompat.forLanguageTags(languageCode)
            }
            AppCompatDelegate.setApplicationLocales(localesToApply)
        }

        @JvmStatic
        fun isSupportedLanguage(s: String): Boolean {
            val supportedLanguages = DataHelper.supportedLanguages.keys
                .filter { it.isNotEmpty() }
                .toList()
            // Matching is case-insensitive against bare codes: "EN" matches "en", while "en-US"
            // does not match.
            return supportedLanguages.contains(s.lowercase(Locale.ROOT))
        }
    }
}
