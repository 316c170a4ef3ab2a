package widget

import menus.MenuModel
import menus.ResultCallbacks

/** Presents a menu; keeps its callback, its root menu and the id of the open submenu's item. */
class OverflowPresenter(
    @JvmField var callback: ResultCallbacks?,
    @JvmField var menu: MenuModel?
) {
    @JvmField var openSubMenuId: Int = 0
}
