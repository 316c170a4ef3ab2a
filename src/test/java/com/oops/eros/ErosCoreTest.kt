/*
 * Drives MainActivity and ErosCore under Robolectric to check app-level behaviour: the language
 * stored on first launch, the battery-exemption step before ErosCore starts, bottom-tab switching
 * with back handling and recreation, the update dialogs driven by remote config, and the log shown
 * from the toolbar. Remote config values are written as key=value lines to a temporary properties
 * file, its path is set in the eros.remoteconfig.file system property, and fetchAndActivate is
 * called. The @After step clears that property and fetches again.
 */
package com.oops.eros

import android.content.DialogInterface
import android.content.Intent
import android.os.PowerManager
import android.view.View
import app.diagnostics.ConsoleFragment
import app.diagnostics.SettingsFragment
import app.diagnostics.SupportFragment
import app.diagnostics.UsbDeviceFragment
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ErosCoreTest {
    @After
    fun clearRemoteConfig() {
        // The property is cleared first, so the fetch that follows runs with no file path set.
        System.clearProperty("eros.remoteconfig.file")
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @Test
    @Config(qualifiers = "fr")
    fun firstLaunchStoresASupportedSystemLanguageAndTheScreensUseIt() {
        // The value is already stored before startCore runs. With the fr qualifier, app start
        // saved the system language fr under APP_LANGUAGE_KEY.
        assertEquals("fr", DataHelper.getString(DataHelper.APP_LANGUAGE_KEY, null))
        val core = startCore().get()
        assertEquals("fr", core.resources.configuration.locales[0].language)

        // An empty stored value counts as no choice, so the next start still resolves to the
        // system language fr.
        DataHelper.setString(DataHelper.APP_LANGUAGE_KEY, "")
        assertEquals("fr", startCore().get().resources.configuration.locales[0].language)
    }

    @Test
    @Config(qualifiers = "sv")
    fun anUnsupportedSystemLanguageFallsBackToEnglishAndAStoredOneWins() {
        // sv is not supported, so en is stored as the default. A stored de then wins over the
        // system language at start.
        assertEquals("en", DataHelper.getString(DataHelper.APP_LANGUAGE_KEY, null))
        DataHelper.setString(DataHelper.APP_LANGUAGE_KEY, "de")
        val core = startCore().get()
        assertEquals("de", core.resources.configuration.locales[0].language)
    }

    @Test
    fun mainActivityAsksForTheBatteryExemptionThenMovesOn() {
        val app = RuntimeEnvironment.getApplication()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // MainActivity starts the ignore-battery-optimizations request for its own package URI,
        // shows a toast and stays open while it waits for the result.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        assertEquals(app.getString(R.string.battery_exemption_needed_message), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)

        // Once the exemption is granted and the result arrives, MainActivity starts ErosCore and
        // finishes.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(main).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertEquals(ErosCore::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
    }

    @Test
    fun tabsShowTheirFragmentBackReturnsToTheDeviceTabAndRecreationKeepsTheTab() {
        val controller = startCore()
        val core = controller.get()
        // The loop visits each tab in turn and ends back on the device tab. Each step checks that
        // the new fragment is visible and the previous one is hidden rather than removed.
        val tabs = listOf(
            R.id.menu_opt to SettingsFragment::class.java, R.id.menu_console to ConsoleFragment::class.java,
            R.id.menu_faq to SupportFragment::class.java, R.id.menu_eros to UsbDeviceFragment::class.java
        )
        for ((id, type) in tabs) {
            val last = core.currentFragment!!
            core.bottomNavigationView.selectedItemId = id
            idle()
            assertTrue(type.isInstance(core.currentFragment))
            assertTrue(core.currentFragment!!.isVisible)
            assertTrue(last.isHidden)
        }
        core.bottomNavigationView.selectedItemId = R.id.menu_console
        idle()
        // Back from a non-device tab returns to the device tab and does not close the activity.
        core.onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(core.currentFragment is UsbDeviceFragment)
        assertEquals(R.id.menu_eros, core.bottomNavigationView.selectedItemId)
        assertFalse(core.isFinishing)

        core.bottomNavigationView.selectedItemId = R.id.menu_faq
        idle()
        // recreate() replaces the activity, so controller.get() is read again. The FAQ tab comes
        // back selected, with its fragment visible.
        controller.recreate()
        idle()
        val recreated = controller.get()
        assertEquals(R.id.menu_faq, recreated.bottomNavigationView.selectedItemId)
        assertTrue(recreated.currentFragment is SupportFragment)
        assertTrue(recreated.currentFragment!!.isVisible)

        recreated.bottomNavigationView.selectedItemId = R.id.menu_eros
        idle()
        // Back on the device tab finishes the activity.
        recreated.onBackPressedDispatcher.onBackPressed()
        assertTrue(recreated.isFinishing)
    }

    private fun remoteConfig(vararg values: String) {
        val file = File.createTempFile("remote", ".properties")
        file.writeText(values.joinToString("\n"))
        System.setProperty("eros.remoteconfig.file", file.path)
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    @Test
    fun aNewerForcedUpdateShowsADialogThatOnlyUpdates() {
        // Version code 5 is treated as newer. The forced dialog cannot be cancelled and hides its
        // negative button. Its positive button opens update_apk_url with ACTION_VIEW.
        remoteConfig("force_update_required=true", "force_update_version_code=5", "update_apk_url=https://example.org/eros.apk")
        val core = startCore().get()
        val dialog = latestDialog()!!
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val open = shadowOf(core).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://example.org/eros.apk", open.dataString)
    }

    @Test
    fun anOptionalUpdateOffersLaterAndAnOlderOneNothing() {
        // Version code 2 counts as newer, so the optional dialog is cancelable and shows both
        // buttons. The negative button dismisses it.
        remoteConfig("optional_update_available=true", "optional_update_version_code=2")
        startCore()
        val dialog = latestDialog()!!
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)

        // Version code 1 brings no new dialog, even with force_update_required=true and no force
        // version code given. The latest dialog is still the one dismissed above.
        remoteConfig("optional_update_available=true", "optional_update_version_code=1", "force_update_required=true")
        startCore()
        assertTrue(latestDialog() === dialog)
    }

    @Test
    fun tappingTheToolbarOnTheDeviceTabShowsTheLog() {
        val core = startCore().get()
        // updateConsoleText adds to the shared log. Tapping the toolbar on the device tab shows
        // that log in a dialog message.
        DataHelper.updateConsoleText("line one")
        core.toolbar.performClick()
        assertTrue(latestDialog()!!.message().contains("line one"))
    }
}
