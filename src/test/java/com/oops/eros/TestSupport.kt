package com.oops.eros

import android.app.Dialog
import android.os.Looper
import android.os.PowerManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Runs the app from its launcher as a user would, the battery exemption granted, on to ErosCore. */
fun startCore(): ActivityController<ErosCore> {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    Robolectric.buildActivity(MainActivity::class.java).setup()
    val core = Robolectric.buildActivity(ErosCore::class.java, shadowOf(app).nextStartedActivity).setup()
    idle()
    return core
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Idles the main looper until the condition holds, for work that other threads post to it. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(10)
    }
    idle()
}

fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

fun Dialog.message(): String = findViewById<TextView>(android.R.id.message)?.text.toString()
