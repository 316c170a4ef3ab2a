package app.menu

import android.os.Handler

// A cascade of open menu popups: the handler that runs hover actions, and the popups in order.
class CascadingPopup(@JvmField val handler: Handler, @JvmField val infos: ArrayList<PopupInfo>)
