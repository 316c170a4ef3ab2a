/*
 * Holds process-wide state for the app: a SharedPreferences wrapper, flash option flags, an
 * accumulated console string and one listener slot each for console and percentage updates. init
 * must run before any preference getter or setter, because the preferences field is lateinit and
 * throws until it is set. The update and clear methods change the console text on the calling
 * thread and post a runnable to the main looper, which then calls the listener. The notify methods
 * call the listener directly on the caller's thread.
 */
package com.oops.eros

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import app.diagnostics.ConsoleUpdateListener
import app.diagnostics.PercentageUpdateListener

object DataHelper {

    /**
     * Bound to the main looper, so posted runnables reach listeners on the UI thread whatever
     * thread called the update method.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    const val APP_LANGUAGE_KEY = "app_language"

    const val AUTO_REBOOT_KEY = "auto_reboot"
    const val SLOT_B_KEY = "slot_b"
    const val DVIF_KEY = "device_info"
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * ErosApplication.isSupportedLanguage filters out the empty key, so only the non-empty codes
     * count as selectable system languages.
     */
    val supportedLanguages: Map<String, Int> = mapOf(
        "" to R.string.language_auto_match,
        "en" to R.string.lang_en, "ar" to R.string.lang_ar, "de" to R.string.lang_de,
        "es" to R.string.lang_es, "fa" to R.string.lang_fa, "fil" to R.string.lang_fil,
        "fr" to R.string.lang_fr, "hi" to R.string.lang_hi, "in" to R.string.lang_in,
        "it" to R.string.lang_it, "ja" to R.string.lang_ja, "ko" to R.string.lang_ko,
        "pl" to R.string.lang_pl, "pt" to R.string.lang_pt, "ro" to R.string.lang_ro,
        "ru" to R.string.lang_ru, "th" to R.string.lang_th, "tr" to R.string.lang_tr,
        "uk" to R.string.lang_uk, "vi" to R.string.lang_vi, "zh" to R.string.lang_zh,
    )

    var console = ""
    var isErosRunning = false
    internal var consoleUpdateListener: ConsoleUpdateListener? = null
    internal var percentageUpdateListener: PercentageUpdateListener? = null

    /**
     * Only three flags are read back here; nandErase and tFlash are not loaded, so they start
     * false in each process.
     */
    fun init(context: Context) {
        sharedPreferences = context.getSharedPreferences("com.oops.eros.PREFERENCES", Context.MODE_PRIVATE)
        autoReboot = getBoolean(AUTO_REBOOT_KEY, true)
        slotB = getBoolean(SLOT_B_KEY, false)
        dvif = getBoolean(DVIF_KEY, false)
    }

    /**
     * These in-memory flags and the stored booleans are separate: setBoolean does not change them,
     * and assigning them does not write to preferences.
     */
    var autoReboot = true
    var slotB = false
    var nandErase = false
    var dvif = false
    var tFlash = false

    fun getString(key: String, defaultValue: String?): String? {
        return sharedPreferences.getString(key, defaultValue)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }
    /**
     * apply makes the value visible to later getString calls at once and writes it to disk in the
     * background.
     */
    fun setString(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    fun setBoolean(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    fun setConsoleUpdateListener(consoleUpdateListener: ConsoleUpdateListener?) {
        this.consoleUpdateListener = consoleUpdateListener
    }

    fun setPercentageUpdateListener(percentageUpdateListener: PercentageUpdateListener?) {
        this.percentageUpdateListener = percentageUpdateListener
    }

    /**
     * Unlike updateConsoleText, these notify methods neither post to the main thread nor touch the
     * console string.
     */
    @JvmStatic
    fun notifyConsoleListener(info: String) {
        updateConsoleListener(info)
    }

    @JvmStatic
    fun notifyConsoleCleared() {
        clearConsoleListener()
    }

    @JvmStatic
    fun notifyProgressPercentage(percentage: String) {
        updateProgressListener(percentage)
    }

    @JvmStatic
    fun updateConsoleText(newText: String) {
        // The stored text gets a trailing newline while the listener receives the bare text; for
        // example, console "a\n" plus "b" becomes "a\nb\n" and the listener gets "b".
        console = "$console$newText\n"
        mainThreadHandler.post(ConsoleRunnable(newText))
    }

    @JvmStatic
    fun updateProgressPercentage(percentage: String) {
        mainThreadHandler.post(ProgressRunnable(percentage))
    }

    fun clearConsole() {
        console = ""
        // The listener is never told to clear; it only receives an empty append via ClearRunnable.
        mainThreadHandler.post(ClearRunnable())
    }

    private fun updateConsoleListener(info: String) {
        consoleUpdateListener?.appendConsole(info)
    }

    private fun updateProgressListener(percentage: String) {
        percentageUpdateListener?.updatePercentage(percentage)
    }

    private fun clearConsoleListener() {
        consoleUpdateListener?.appendConsole("")
    }

    /**
     * Starts as the four-letter text "null", not a Kotlin null.
     */
    var session_id = "null"

    /**
     * Each runnable captures its value at post time, so queued updates arrive in posting order
     * even if later calls come before they run.
     */
    private class ConsoleRunnable(private val newText: String) : Runnable {
        override fun run() {
            DataHelper.updateConsoleListener(newText)
        }
    }

    private class ProgressRunnable(private val percentage: String) : Runnable {
        override fun run() {
            DataHelper.updateProgressListener(percentage)
        }
    }

    private class ClearRunnable : Runnable {
        override fun run() {
            DataHelper.clearConsoleListener()
        }
    }
}
