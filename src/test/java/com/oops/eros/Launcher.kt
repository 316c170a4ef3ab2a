package com.oops.eros

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric as Android would (README: the start command), prints what the
 * main screen shows and saves it as target/eros-screen.png. Left out of the test run: it needs
 * native graphics, which would load the native library in a second sandbox.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    @Test
    fun start() {
        val core = startCore().get()
        val menu = core.bottomNavigationView.menu
        println("Toolbar: " + core.toolbar.title)
        println("Tabs: " + (0 until menu.size()).joinToString(" | ") { menu.getItem(it).title.toString() })
        for (id in listOf(R.id.statusText, R.id.end_of_page_text, R.id.android_devices, R.id.startProcess)) {
            println("Device tab: " + core.findViewById<TextView>(id).text)
        }
        val fields = listOf(R.id.bootloaderPath, R.id.appPath, R.id.cpPath, R.id.cscPath, R.id.umsPath)
        println("Files: " + fields.joinToString(" | ") { (core.findViewById<TextView>(it).parent.parent as TextInputLayout).hint.toString() })
        val root = core.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File(System.getProperty("eros.screen", "target/eros-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: " + png.absolutePath)
    }
}
