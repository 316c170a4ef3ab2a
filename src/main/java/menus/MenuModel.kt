package menus

/** A menu that can be closed, and that may be nested in a root menu. */
interface MenuModel {
    fun rootMenu(): MenuModel
    fun close(closeAllMenus: Boolean)
}
