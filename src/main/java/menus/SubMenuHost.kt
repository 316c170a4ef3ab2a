package menus

import android.view.MenuItem

/** A submenu: the menu it opens from and the item that opens it. */
interface SubMenuHost : MenuModel {
    val parentMenu: MenuModel
    val parentItem: MenuItem
}
