/*
 * Runs on a view's message queue for ConsoleFragment: mode 0 replaces the text with
 * DataHelper.console, and any other mode scrolls to the bottom.
 */
package app.diagnostics

import android.view.View
import com.oops.eros.DataHelper

class ConsoleUpdateRunnable(
    val console: ConsoleFragment,
    val mode: Int
) : Runnable {

    override fun run() {
        when (mode) {
            0 -> console.consoleTextView.text = DataHelper.console
            else -> console.consoleSV.fullScroll(View.FOCUS_DOWN)
        }
    }
}
