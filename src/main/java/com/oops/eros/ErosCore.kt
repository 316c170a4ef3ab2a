/*
 * Hosts four tab fragments in one container, adding them all once and then switching by hiding the
 * visible one and showing the chosen one, so each keeps its state while off screen. The selected
 * tab id is the shared state: it is saved with the instance state, read back on recreation to find
 * the current fragment, and pushed into the bottom navigation, which the back handler also drives.
 * Startup applies the saved or system language before inflation, wires edge-to-edge insets
 * handling, stores a fresh random session id, and checks remote config for a forced or optional
 * update.
 */
package com.oops.eros

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.activity.OnBackPressedCallback
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.os.LocaleListCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

import app.diagnostics.ConsoleFragment
import app.diagnostics.InsetsListener
import app.diagnostics.SettingsFragment
import app.diagnostics.SupportFragment
import app.diagnostics.UpdateCancelListener
import app.diagnostics.UpdateConfirmListener
import app.diagnostics.UsbDeviceFragment

import ui.AuthStateRunnable

import util.AppVersion

import java.util.Locale

import kotlin.jvm.internal.Ref

class ErosCore : FragmentActivity() {

    lateinit var toolbar: MaterialToolbar
    lateinit var bottomNavContainer: FrameLayout

    /**
     * The fragment last passed to showFragment, or on recreation the one matching the restored
     * tab; null only until onCreate chooses one. It is compared by identity to skip redundant
     * switches.
     */
    var currentFragment: Fragment? = null
    /**
     * Menu item id of the active tab; written to the saved state under "selectedTabId" and read
     * back in onCreate, defaulting to the device tab.
     */
    var selectedTabId = R.id.menu_eros

    lateinit var erosFragment: UsbDeviceFragment
    lateinit var optFragment: SettingsFragment
    lateinit var consoleFragment: ConsoleFragment
    lateinit var faqFragment: SupportFragment

    lateinit var bottomNavigationView: BottomNavigationView
    lateinit var backPressedCallback: OnBackPressedCallback

    /**
     * Both are in dp and are turned into pixels in onCreate: scrollRangeDp sets the toolbar
     * collapse and bottom navigation thresholds, offsetDp the offset handed to the insets
     * listener.
     */
    val scrollRangeDp = 60
    val offsetDp = 32f
    lateinit var erosBridge: ErosBridge

    /**
     * Runs before onCreate, so the locale has to be fixed here for every resource lookup to use
     * it. A non-empty saved "app_language" wins, else the language of the first system locale if
     * ErosApplication supports it, else "en"; an empty saved string counts as unset. With no saved
     * value and a system list starting with fr-CA, "fr" is used if supported.
     */
    override fun attachBaseContext(newBase: Context) {
        val savedLang = DataHelper.getString("app_language", null)

        val langToUse = when {
            !savedLang.isNullOrEmpty() -> {
                savedLang
            }
            else -> {
                val systemLanguages = LocaleListCompat.wrap(LocaleList.getAdjustedDefault())
                val systemLocale = systemLanguages.get(0)
                // The activity's own context is not attached yet, so the application is read from
                // newBase; anything but ErosApplication falls back to "en".
                if (newBase.applicationContext is ErosApplication && systemLocale != null) {
                    if (ErosApplication.isSupportedLanguage(systemLocale.language)) {
                        systemLocale.language
                    } else {
                        "en"
                    }
                } else {
                    "en"
                }
            }
        }

        val locale = Locale(langToUse)

        // The configuration gets the chosen locale and is used to build a derived context, which
        // becomes this activity's base.
        val configuration = newBase.resources.configuration
        configuration.setLocale(locale)

        val newContext = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(newContext)
    }

    /**
     * The key written here is the one onCreate reads on recreation; without it a recreated
     * activity falls back to the device tab.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("selectedTabId", selectedTabId)
        Log.d("ErosCore", "onSaveInstanceState: saving selectedTabId $selectedTabId")
    }

    /**
     * Switches the container to the given fragment by hiding the current one and showing this one
     * in one transaction, with slide animations and reordering allowed. The fragment must already
     * be added, which onCreate arranges by adding all four up front; otherwise it logs and throws
     * IllegalStateException. The commit runs asynchronously, but currentFragment is updated at
     * once.
     */
    fun showFragment(fragment: Fragment) {

        // Skips only when the same instance is current, added and visible; a current fragment that
        // is hidden gets shown again.
        if (currentFragment == fragment && fragment.isAdded && fragment.isVisible) {
            Log.d("ErosCore", "Fragment ${fragment::class.java.simpleName} is already active and visible. Skipping switch.")
            return
        }

        Log.d("ErosCore", "Switching to fragment: ${fragment::class.java.simpleName}")

        val transaction = supportFragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_down,
            R.anim.slide_out_down,
            R.anim.slide_in_down,
            R.anim.slide_out_down
        )
        transaction.setReorderingAllowed(true)

        val visibleFragment = currentFragment
        if (visibleFragment != null && visibleFragment != fragment && visibleFragment.isAdded) {
            transaction.hide(visibleFragment)
            Log.d("ErosCore", "Hiding fragment: ${visibleFragment::class.java.simpleName}")
        }

        if (!fragment.isAdded) {
            // The tag only labels the error; it mirrors the tags onCreate uses when adding the
            // fragments.
            val tag = when (fragment) {
                is UsbDeviceFragment -> "EROS_FRAGMENT_TAG"
                is SettingsFragment -> "OPT_FRAGMENT_TAG"
                is ConsoleFragment -> "CONSOLE_FRAGMENT_TAG"
                is SupportFragment -> "FAQ_FRAGMENT_TAG"
                else -> "UNKNOWN_FRAGMENT_TAG"
            }
            val errorMessage = "CRITICAL: Attempting to show fragment ${fragment::class.java.simpleName} (Tag: $tag) that has NOT been added. This indicates a flaw in fragment initialization logic."
            Log.e("ErosCore", errorMessage)
            throw IllegalStateException("Fragment ${fragment::class.java.simpleName} (Tag: $tag) is not added to the FragmentManager. Cannot show.")
        }
        transaction.show(fragment)
        Log.d("ErosCore", "Showing fragment: ${fragment::class.java.simpleName}")

        transaction.commit()

        currentFragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window draw behind the system bars; with the transparent bar colours below,
        // insets are then delivered to the listener set on the coordinator further down.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        erosBridge = ErosBridge(application)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        setContentView(R.layout.activity_coordinator)

        val mainCoordinatorLayout = findViewById<CoordinatorLayout>(R.id.main_coordinator_layout)

        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar_layout)
        toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        bottomNavContainer = findViewById<FrameLayout>(R.id.bottom_nav_container)

        // The bottom navigation is built in code, given a generated id, and added to the container
        // from the layout.
        bottomNavigationView = BottomNavigationView(this)
        bottomNavigationView.id = View.generateViewId()

        val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.bottomMargin = 0
        bottomNavigationView.layoutParams = layoutParams
        bottomNavigationView.inflateMenu(R.menu.bottom_nav_menu)

        // A null ripple colour removes the touch ripple on the items.
        bottomNavigationView.itemRippleColor = null

        bottomNavContainer.addView(bottomNavigationView)

        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        // longVersionCode exists from API 28; older versions read the int versionCode. The number
        // goes into the toolbar title through the app_name_version string.
        val versionCode: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            packageInfo.versionCode.toLong()
        }
        val versionStr = versionCode.toString()
        toolbar.title = (getString(R.string.app_name_version, versionStr))
        // Tapping the toolbar opens the console dialog, non-cancelable, only while the device
        // fragment is registered under its tag and is the current visible fragment; on other tabs
        // the tap does nothing.
        toolbar.setOnClickListener {
            if (::erosFragment.isInitialized &&
                supportFragmentManager
                    .findFragmentByTag("EROS_FRAGMENT_TAG") is UsbDeviceFragment &&
                currentFragment is UsbDeviceFragment &&
                currentFragment?.isAdded == true &&
                currentFragment?.isVisible == true
            ) {
                showLogViewDialog(false)
            }
        }

        // A null bundle means a fresh start. Otherwise the FragmentManager has already restored
        // the four fragments with their hidden or shown state, so they are looked up by tag;
        // creating them again would add duplicates.
        if (savedInstanceState == null) {
            Log.d("ErosCore", "Initializing new fragment instances and adding them synchronously.")

            erosFragment = UsbDeviceFragment()
            optFragment = SettingsFragment()
            consoleFragment = ConsoleFragment()
            faqFragment = SupportFragment()

            // All four are added to the same container and hidden in one transaction; commitNow
            // applies it before returning, so the showFragment call further down finds them added
            // instead of throwing.
            supportFragmentManager.beginTransaction().apply {
                setReorderingAllowed(true)

                add(R.id.main_fragment_container, erosFragment, "EROS_FRAGMENT_TAG")

                add(R.id.main_fragment_container, optFragment, "OPT_FRAGMENT_TAG")

                add(R.id.main_fragment_container, consoleFragment, "CONSOLE_FRAGMENT_TAG")

                add(R.id.main_fragment_container, faqFragment, "FAQ_FRAGMENT_TAG")

                hide(erosFragment)
                hide(optFragment)
                hide(consoleFragment)
                hide(faqFragment)

                commitNow()

                Log.d("ErosCore", "Fragments added and hidden synchronously.")
            }

        } else {
            Log.d("ErosCore", "Retrieving restored fragment instances.")

            // A missing or mistyped fragment after restoration throws, since every later step
            // assumes the four lateinit fields are set.
            erosFragment = supportFragmentManager.findFragmentByTag("EROS_FRAGMENT_TAG") as? UsbDeviceFragment
                ?: throw IllegalStateException("ErosFragment not found after restoration. Was it added with tag EROS_FRAGMENT_TAG?")

            optFragment = supportFragmentManager.findFragmentByTag("OPT_FRAGMENT_TAG") as? SettingsFragment
                ?: throw IllegalStateException("OptFragment not found after restoration. Was it added with tag OPT_FRAGMENT_TAG?")

            consoleFragment = supportFragmentManager.findFragmentByTag("CONSOLE_FRAGMENT_TAG") as? ConsoleFragment
                ?: throw IllegalStateException("ConsoleFragment not found after restoration. Was it added with tag CONSOLE_FRAGMENT_TAG?")

            faqFragment = supportFragmentManager.findFragmentByTag("FAQ_FRAGMENT_TAG") as? SupportFragment
                ?: throw IllegalStateException("FaqFragment not found after restoration. Was it added with tag FAQ_FRAGMENT_TAG?")
        }

        val density = resources.displayMetrics.density

        // Density is clamped to at least 0.75 before dividing, so the quotient is at most 53 (40 /
        // 0.75); at density 2.0 it is 20. The floor then sets 100, which seeds the shared scroll
        // state.
        var animationHeightThreshold = (40f / Math.max(density, 0.75f)).toInt()
        if (animationHeightThreshold < 100) animationHeightThreshold = 100

        // At density 2.75: offset 32 × 2.75 = 88 px, collapse threshold 60 × 2.75 = 165 px, hide
        // threshold -(60 / 3 × 2.75) = -55 px; 60 / 3 is integer division, giving exactly 20
        // before scaling.
        val offsetPx = (offsetDp * density).toInt()
        val toolbarCollapseThresholdPx = (scrollRangeDp * density).toInt()
        val bottomNavHideThresholdPx = (-(scrollRangeDp / 3 * density).toInt())

        // Mutable threshold shared with the insets listener
        val currentScrollState = Ref.IntRef()
        // IntRef is a mutable box, so the listener holds a changeable int rather than a copy of
        // this starting value.
        currentScrollState.element = animationHeightThreshold

        // The coordinator receives window insets through this listener, which is given the app
        // bar, the pixel values above, the shared state and this activity.
        ViewCompat.setOnApplyWindowInsetsListener(
            mainCoordinatorLayout,
            InsetsListener(
                appBarLayout,
                offsetPx,
                currentScrollState,
                this,
                toolbarCollapseThresholdPx,
                bottomNavHideThresholdPx
            )
        )

        // Back is handled in three steps. A visible SettingsFragment that implements OnBackPressed
        // may consume the press by returning true; otherwise any tab other than the device tab
        // switches back to it; only on the device tab does the activity finish.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (::optFragment.isInitialized &&
                    supportFragmentManager
                        .findFragmentByTag("OPT_FRAGMENT_TAG") is SettingsFragment &&
                    currentFragment is SettingsFragment &&
                    currentFragment?.isAdded == true &&
                    currentFragment?.isVisible == true &&
                    currentFragment is OnBackPressed
                ) {

                    if ((currentFragment as OnBackPressed).onBackPressed()) {
                        return
                    }
                }
                if (::bottomNavigationView.isInitialized && bottomNavigationView.selectedItemId != R.id.menu_eros) {
                    // Setting selectedItemId invokes the navigation's item-selected listener, so
                    // this switch goes through the same path as a tap.
                    bottomNavigationView.selectedItemId = R.id.menu_eros
                    return
                }
                finish()
            }
        }

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed.
        onBackPressedDispatcher.addCallback(this, backPressedCallback)

        bottomNavigationView.setOnItemSelectedListener(AuthStateRunnable(this))

        // A fresh start shows the device tab directly, then selects its item so the navigation
        // matches.
        if (savedInstanceState == null) {
            Log.d("ErosCore", "Fresh start: Setting initial fragment and BNV selection.")
            selectedTabId = R.id.menu_eros
            showFragment(getFragmentForItem(selectedTabId))
            bottomNavigationView.selectedItemId = selectedTabId
        } else {
            selectedTabId = savedInstanceState.getInt("selectedTabId", R.id.menu_eros)
            Log.d("ErosCore", "Activity recreated. Restored selectedTabId: $selectedTabId")

            // On recreation no transaction is made. Only currentFragment is pointed at the
            // restored tab's fragment, whose visibility the FragmentManager already restored, and
            // the navigation is set to match.
            currentFragment = getFragmentForItem(selectedTabId)
            bottomNavigationView.selectedItemId = selectedTabId
        }

        // Random 13-character alphanumeric session id
        val chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Each of the 13 characters is drawn independently from the 62 letters and digits; a new
        // id is made on every onCreate, recreation included.
        val sessionId = buildString(13) {
            repeat(13) {
                append(chars.random())
            }
        }

        DataHelper.session_id = sessionId

        val context = applicationContext

        val remoteConfig = FirebaseRemoteConfig.getInstance()

        // A required update whose version code is above the installed one shows a blocking dialog
        // and returns, which skips the optional check. Remote 42 against installed 40 shows it; 40
        // against 40 does not. The remote long is narrowed to Int before comparing.
        if (remoteConfig.getBoolean("force_update_required")) {
            val latestVersionCode = remoteConfig.getLong("force_update_version_code").toInt()

            val currentVc = AppVersion.getVersionCode(context)

            val updateUrl = remoteConfig.getString("update_apk_url")
            val versionName = remoteConfig.getString("latest_version_name")

            if (latestVersionCode > currentVc) {
                showUpdateDialog(updateUrl, versionName, true)

                return
            }
        }

        // Same comparison for the optional flag; this dialog can be dismissed and onCreate ends
        // normally.
        if (remoteConfig.getBoolean("optional_update_available")) {
            val optionalVersionCode = remoteConfig.getLong("optional_update_version_code").toInt()

            val currentVc = AppVersion.getVersionCode(context)

            val updateUrl = remoteConfig.getString("update_apk_url")
            val versionName = remoteConfig.getString("latest_version_name")

            if (optionalVersionCode > currentVc) {
                showUpdateDialog(
                    updateUrl,
                    versionName,
                    false
                )
            }
        }
    }

    /**
     * Title and message come from the force or optional strings, with versionName formatted into
     * the message. A forced prompt cannot be dismissed by back or an outside tap, has no Later
     * button and registers UpdateCancelListener; an optional one is cancelable and adds Later,
     * which only dismisses. The positive button hands the URL and the force flag to
     * UpdateConfirmListener.
     */
    fun showUpdateDialog(updateUrl: String, versionName: String, isForceUpdate: Boolean) {

        val title = getString(
            if (isForceUpdate)
                R.string.force_update_title
            else
                R.string.optional_update_title
        )
        val message = if (isForceUpdate) {
            getString(R.string.force_update_message, versionName)
        } else {
            getString(R.string.optional_update_message, versionName)
        }

        val dialogB = MaterialAlertDialogBuilder(this)
        dialogB
            .setTitle(title)
            .setMessage(message)
            .setCancelable(!isForceUpdate)
            .setPositiveButton(
                getString(R.string.update_now),
                UpdateConfirmListener(updateUrl, this, isForceUpdate)
            )

        if (!isForceUpdate) {
            dialogB.setNegativeButton(
                getString(R.string.later)
            ) { dialog, _ ->
                dialog.dismiss()
            }
        }

        if (isForceUpdate) {
            dialogB.setOnCancelListener(UpdateCancelListener(this))
        }

        val dialog = dialogB.create()
        if (isForceUpdate) {
            dialog.setCanceledOnTouchOutside(false)
        }
        dialog.show()
    }

    /**
     * Maps a navigation item id to its fragment; unknown ids log a warning and fall back to the
     * device fragment. It reads the lateinit fields, so calling it before onCreate assigns them
     * throws.
     */
    fun getFragmentForItem(itemId: Int): Fragment {
        return when (itemId) {
            R.id.menu_eros -> erosFragment
            R.id.menu_opt -> optFragment
            R.id.menu_console -> consoleFragment
            R.id.menu_faq -> faqFragment
            else -> {
                Log.w("ErosCore", "Unknown itemId: $itemId, defaulting to ErosFragment")
                erosFragment
            }
        }
    }

    /**
     * Shows the console's text in a dialog; it closes with OK, and with back or an outside tap
     * only when cancelable.
     */
    fun showLogViewDialog(cancelable: Boolean) {
        MaterialAlertDialogBuilder(this)
            .setMessage(DataHelper.console)
            .setPositiveButton(android.R.string.ok, null)
            .setCancelable(cancelable)
            .show()
    }
}
