package app.menu

import androidx.appcompat.view.menu.MenuBuilder

// One open popup of a cascade and the menu it shows.
class PopupInfo(@JvmField val menu: MenuBuilder)
