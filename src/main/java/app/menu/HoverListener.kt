/*
 * Called when hover enters a menu item and when it exits, whose arguments may be null.
 */
package app.menu

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder

interface HoverListener {
    fun hoverEntered(menu: MenuBuilder, item: MenuItem)
    fun hoverExited(menu: MenuBuilder?, item: MenuItem?)
}
