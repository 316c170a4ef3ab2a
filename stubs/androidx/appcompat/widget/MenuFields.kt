// Stand-ins for obfuscated appcompat field names of a shrunk build: B and G are ActionMenuView's
// menu builder callback and item click listener, N_3 is Toolbar's menu host helper and c_2 its list
// of menu providers. They read the fields of appcompat 1.6.1 that hold the same.
package androidx.appcompat.widget

import androidx.core.view.MenuHostHelper

val ActionMenuView.B get() = mMenuBuilderCallback

val ActionMenuView.G get() = mOnMenuItemClickListener

val Toolbar.N_3 get() = mMenuHostHelper

@Suppress("UNCHECKED_CAST")
val MenuHostHelper.c_2: List<Any?>
    get() = MenuHostHelper::class.java.getDeclaredField("mMenuProviders").also { it.isAccessible = true }.get(this) as List<Any?>
