package app.menu

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder
import app.adapter.Adapter

// Runs a hover: the popup after the hovered one is closed, and an enabled item with a submenu
// opens it, keeping the menu open (flag 4).
class HoverRunnable(
    @JvmField val owner: Adapter,
    private val next: PopupInfo?,
    private val item: MenuItem,
    private val menu: MenuBuilder,
    @JvmField val type: Int
) : Runnable {
    override fun run() {
        next?.menu?.close(false)
        if (item.isEnabled && item.hasSubMenu()) {
            menu.performItemAction(item, 4)
        }
    }
}
