package ui

import android.view.MenuItem
import com.google.android.material.navigation.NavigationBarView
import com.oops.eros.ErosCore

/** ErosCore's bottom bar listener: shows the picked tab's fragment and keeps its id. */
class AuthStateRunnable(@JvmField val owner: Any) : NavigationBarView.OnItemSelectedListener {
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        val core = owner as ErosCore
        core.selectedTabId = item.itemId
        core.showFragment(core.getFragmentForItem(item.itemId))
        return true
    }
}
