/*
 * A callback that is given new text to append to the console.
 */
package app.diagnostics

interface ConsoleUpdateListener {
    fun appendConsole(newText: String)
}
