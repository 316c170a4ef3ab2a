package menus

import android.view.MenuItem

/** Told when a menu item is picked and when the menu's panel closes. */
interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel, menuItem: MenuItem): Boolean
    fun onPanelClosed(menu: MenuModel)
}
