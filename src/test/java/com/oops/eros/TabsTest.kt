/*
 * Checks the settings, console and support tabs of ErosCore from the user side. Covered here are
 * the settings switches and how DataHelper keeps them, the language picker and the restart it
 * triggers, the console view fed by DataHelper.updateConsoleText, and the support tab's question
 * dialogs, donor list and donation entries. open starts the app through startCore and selects a
 * tab. texts collects the text of every TextView in a view tree, so dialog contents can be
 * searched without knowing their layout. click presses a button on the newest AlertDialog and then
 * runs the main looper.
 */
package com.oops.eros

import android.app.Dialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(tab: Int): ErosCore = startCore().get().apply {
        bottomNavigationView.selectedItemId = tab
        idle()
    }

    /**
     * The walk is depth-first, in child index order. Buttons are TextViews, so their labels are
     * collected too, and any other kind of view adds nothing.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun Dialog.texts() = texts(window!!.decorView)

    private fun click(which: Int) {
        latestDialog()!!.getButton(which).performClick()
        // Idling runs whatever the click posted to the main looper before the caller checks any
        // state.
        idle()
    }

    @Test
    fun simpleOptionsPersistAndNandAndTFlashAskForConfirmation() {
        var core = open(R.id.menu_opt)
        core.findViewById<SwitchMaterial>(R.id.autoRebootSwitch).isChecked = false
        core.findViewById<SwitchMaterial>(R.id.dvif_check).isChecked = true
        core.findViewById<SwitchMaterial>(R.id.slotBSwitch).isChecked = true
        idle()
        // The fields are set to the opposite of what the switches chose. The asserts can then pass
        // only if init(app) reloads the stored values.
        DataHelper.autoReboot = true; DataHelper.dvif = false; DataHelper.slotB = false
        DataHelper.init(app)
        assertFalse(DataHelper.autoReboot)
        assertTrue(DataHelper.dvif)
        assertTrue(DataHelper.slotB)
        // A fresh ErosCore takes its switch states from those stored values.
        core = open(R.id.menu_opt)
        assertFalse(core.findViewById<SwitchMaterial>(R.id.autoRebootSwitch).isChecked)
        assertTrue(core.findViewById<SwitchMaterial>(R.id.dvif_check).isChecked)
        assertTrue(core.findViewById<SwitchMaterial>(R.id.slotBSwitch).isChecked)

        // Each flag is read through a lambda, so its current value is seen after every step and
        // not captured once.
        for ((id, flag) in listOf(R.id.nandSwitch to { DataHelper.nandErase }, R.id.tFlashSwitch to { DataHelper.tFlash })) {
            val switch = core.findViewById<SwitchMaterial>(id)
            // Turning the switch on only opens a confirmation dialog. The flag stays off until the
            // positive button is pressed.
            switch.isChecked = true
            assertFalse(flag())
            click(DialogInterface.BUTTON_POSITIVE)
            assertTrue(flag() && switch.isChecked)
            // Turning the switch off needs no confirmation and clears the flag at once.
            switch.isChecked = false
            assertFalse(flag())
            switch.isChecked = true
            // Both the negative button and cancelling the dialog leave the flag off and turn the
            // switch back off.
            click(DialogInterface.BUTTON_NEGATIVE)
            assertFalse(flag() || switch.isChecked)
            switch.isChecked = true
            latestDialog()!!.cancel()
            idle()
            assertFalse(flag() || switch.isChecked)
        }
    }

    @Test
    fun theLanguageChosenIsStoredShownAndRestartedInto() {
        val core = open(R.id.menu_opt)
        val button = core.findViewById<TextView>(R.id.languageButton)
        assertEquals(core.getString(R.string.lang_en), button.text.toString())
        button.performClick()
        val list = latestDialog()!!.listView
        // The rows follow supportedLanguages in key order, so the index of a code among the keys
        // is its row. de is clicked by that index.
        val codes = DataHelper.supportedLanguages.keys.toList()
        assertEquals(DataHelper.supportedLanguages.values.map { core.getString(it) },
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })

        val de = codes.indexOf("de")
        list.performItemClick(null, de, de.toLong())
        idle()
        assertEquals("de", DataHelper.getString(DataHelper.APP_LANGUAGE_KEY, null))
        assertEquals(core.getString(R.string.lang_de), button.text.toString())
        // The pick stores the code and relabels the button at once. It then asks for a restart in
        // a dialog.
        assertEquals(core.getString(R.string.restart_to_apply_language), latestDialog()!!.message())

        // The positive button calls System.exit. A SecurityManager that allows everything except
        // exit turns that call into a SecurityException, which the test catches. The previous
        // manager is restored in finally.
        val previous = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkPermission(perm: Permission, context: Any?) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        var exited = false
        try {
            click(DialogInterface.BUTTON_POSITIVE)
        } catch (e: SecurityException) {
            exited = true
        } finally {
            System.setSecurityManager(previous)
        }
        assertTrue(exited)
        // The activity start is recorded because it happened before the exit call threw. It
        // targets MainActivity with NEW_TASK and CLEAR_TASK set, and the mask ignores any other
        // flags.
        val restart = shadowOf(core).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, restart.flags and flags)
        // A new start then runs in the stored language de.
        assertEquals("de", startCore().get().resources.configuration.locales[0].language)
    }

    @Test
    fun consoleShowsHistoryAndNewLinesAndClears() {
        startCore()
        DataHelper.console = ""
        DataHelper.updateConsoleText("old line")
        val core = open(R.id.menu_console)
        val text = core.findViewById<TextView>(R.id.consoleText)
        // Each line gets a trailing newline. History written before the tab opened is shown, and
        // lines written while it is open appear after the looper idles.
        assertEquals("old line\n", text.text.toString())
        DataHelper.updateConsoleText("new line")
        idle()
        assertEquals("old line\nnew line\n", text.text.toString())
        // Clearing empties both the view and the shared DataHelper.console.
        core.findViewById<View>(R.id.clearConsoleButton).performClick()
        idle()
        assertEquals("", text.text.toString())
        assertEquals("", DataHelper.console)
    }

    @Test
    fun supportQuestionsDonorsAndDonationLinks() {
        val core = open(R.id.menu_faq)
        // Ids and strings are looked up by name, so buttonQ1 to buttonQ17 and the matching
        // support_q and support_a strings can be built in the loop.
        fun view(name: String) = core.findViewById<View>(core.resources.getIdentifier(name, "id", core.packageName))
        fun string(name: String) = core.getString(core.resources.getIdentifier(name, "string", core.packageName))
        for (i in 1..17) {
            view("buttonQ$i").performClick()
            val dialog = latestDialog()!!
            assertTrue(dialog.texts().contains(string("support_q$i")))
            assertEquals(string("support_a$i"), dialog.message())
            // i % 17 + 1 picks the next question, wrapping 17 to 1. Clicking it while a dialog is
            // open shows no second dialog, so the latest is still the same one.
            view("buttonQ${i % 17 + 1}").performClick()
            assertTrue(latestDialog() === dialog)
            click(DialogInterface.BUTTON_POSITIVE)
            assertFalse(dialog.isShowing)
        }

        view("buttonUpdates").performClick()
        val texts = latestDialog()!!.texts()
        assertTrue(texts.contains(core.getString(R.string.donors_title)))
        assertTrue(texts.contains(core.getString(R.string.donors)))

        // The first donation entry opens its link string with ACTION_VIEW. The two entries after
        // it copy their string to the clipboard and show a toast.
        view("textViewDonateKofi").performClick()
        val link = shadowOf(core).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals(core.getString(R.string.donate_kofi_link), link.dataString)

        val clipboard = app.getSystemService(ClipboardManager::class.java)
        for ((id, value) in listOf("textViewDonatePaypal" to R.string.donate_paypal_email, "textViewDonatePix" to R.string.donate_pix_key)) {
            // Resetting the toasts each round stops the previous round's toast from satisfying the
            // assert.
            ShadowToast.reset()
            view(id).performClick()
            assertEquals(core.getString(value), clipboard.primaryClip!!.getItemAt(0).text.toString())
            assertEquals(core.getString(R.string.text_copied), ShadowToast.getTextOfLatestToast())
        }
    }
}
