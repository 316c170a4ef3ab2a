/*
 * Shows the app-wide console text in a scrolling view and keeps it current. It registers itself
 * with DataHelper as the console listener. Each update posts two ConsoleUpdateRunnable jobs: mode
 * 0 copies the whole DataHelper.console string into the text view, and mode 1, posted second,
 * scrolls to the bottom. onResume forces a refresh so text logged while the screen was hidden
 * still shows.
 */
package app.diagnostics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.oops.eros.DataHelper
import com.oops.eros.R

class ConsoleFragment : Fragment(), ConsoleUpdateListener {
    lateinit var consoleTextView: TextView
    lateinit var consoleSV: NestedScrollView
    lateinit var clearConsoleBtn: MaterialButton
    var dialog: AlertDialog? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.console_fragment, container, false)

        consoleSV = view.findViewById(R.id.consoleScroll)
        consoleTextView = view.findViewById(R.id.consoleText)
        consoleTextView.textSize = 13f
        // Registration only happens once the views exist, so appendConsole never runs against this
        // fragment before onCreateView.
        DataHelper.consoleUpdateListener = this

        clearConsoleBtn = view.findViewById(R.id.clearConsoleButton)
        clearConsoleBtn.text = getString(R.string.clear_console)
        clearConsoleBtn.setOnClickListener(FragmentClickListener(this, 4))

        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listener only if it is still this instance, so a newer fragment's
        // registration is not removed.
        if (DataHelper.consoleUpdateListener == this)
            DataHelper.consoleUpdateListener = null
    }

    override fun onResume() {
        super.onResume()
        // The runnables always read DataHelper.console in full, so the argument only triggers a
        // refresh.
        appendConsole(DataHelper.console)
    }

    override fun appendConsole(newText: String) {
        // Swallows the error from touching the lateinit views before they are assigned.
        runCatching {
            consoleTextView.post(ConsoleUpdateRunnable(this, 0))
            consoleSV.post(ConsoleUpdateRunnable(this, 1))
        }
    }
}
