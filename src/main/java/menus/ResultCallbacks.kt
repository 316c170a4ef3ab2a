package menus

/** Told when a presenter's menu closes and when a submenu opens; true if it took the submenu. */
interface ResultCallbacks {
    fun onMenuModeChange(menu: MenuModel, allowAction: Boolean)
    fun onSubMenuSelected(subMenu: MenuModel): Boolean
}
