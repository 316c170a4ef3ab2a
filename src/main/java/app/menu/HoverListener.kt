package app.menu

import android.view.MenuItem
import androidx.appcompat.view.menu.MenuBuilder

interface HoverListener {
    fun hoverEntered(m: MenuBuilder, r: MenuItem)
    fun hoverExited(m: MenuBuilder?, r: MenuItem?)
}
