/*
 * Applies window insets to the app's chrome on each dispatch. The app bar gets a top margin equal
 * to the system bar top, the bottom navigation container gets bottom padding, and the bottom
 * navigation view gets either a fixed margin or none. The inset view gets the left and right
 * insets as padding, each value is written only when it differs, and the insets are returned
 * unconsumed.
 */
package app.diagnostics

import android.util.Log
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.oops.eros.ErosCore
import kotlin.jvm.internal.Ref
import kotlin.math.max

class InsetsListener(
    private val appBarLayout: AppBarLayout,
    private val bottomThreshold: Int,
    private val minBottom: Ref.IntRef,
    private val core: ErosCore,
    private val marginThreshold: Int,
    private val bottomMarginValue: Int
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val sysBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val navBar = insets.getInsets(WindowInsetsCompat.Type.tappableElement())
        val insetsTop = sysBars.top
        val insetsBottom = sysBars.bottom
        val tappableBottom = navBar.bottom
        Log.d("InsetsDebug", "SystemBarInsets - Top: " + insetsTop + ", Bottom: " + insetsBottom + ", TappableBottom: " + tappableBottom)
        val params = appBarLayout.layoutParams as CoordinatorLayout.LayoutParams
        // Each comparison before a setter avoids requesting a new layout pass when nothing
        // changed.
        if (params.topMargin != insetsTop) {
            params.topMargin = insetsTop
            appBarLayout.setLayoutParams(
                params
            )
        }
        // The larger of the bar and tappable bottom insets is raised to minBottom only when the
        // bar inset is below bottomThreshold. With threshold 20, minBottom 16, bars 10 and
        // tappable 0 the result is 16, while bars 24 keeps 24.
        val gesturePadding = max(insetsBottom, tappableBottom)
        val finalPadding: Int
        // minBottom is a shared IntRef read on every call, so a value its owner changes takes
        // effect at the next dispatch.
        if (insetsBottom < bottomThreshold && gesturePadding < minBottom.element) {
            finalPadding = minBottom.element
        } else {
            finalPadding = gesturePadding
        }
        if (core.bottomNavContainer.getPaddingBottom() != finalPadding) {
            core.bottomNavContainer
                .setPadding(
                    core.bottomNavContainer.getPaddingLeft(),
                    core.bottomNavContainer.getPaddingTop(),
                    core.bottomNavContainer.getPaddingRight(),
                    finalPadding
                )
            Log.d("InsetsDebug", "Updated bottomNavContainer paddingBottom to: " + finalPadding)
        }

        val params2 =
            core.bottomNavigationView.getLayoutParams() as FrameLayout.LayoutParams


        // The margin is all or nothing: bottomMarginValue once the bottom bar inset reaches
        // marginThreshold, otherwise 0.
        val desiredBottomMargin = if (insetsBottom >= marginThreshold) bottomMarginValue else 0
        if (params2.bottomMargin != desiredBottomMargin) {
            params2.bottomMargin = desiredBottomMargin
            core.bottomNavigationView
                .setLayoutParams(params2)
            Log.d("InsetsDebug", "Updated BNV bottomMargin to: " + desiredBottomMargin)
        }

        if (view.getPaddingLeft() != sysBars.left || view.getPaddingRight() != sysBars.right) {
            view.setPadding(sysBars.left, view.getPaddingTop(), sysBars.right, view.getPaddingBottom())
        }
        return insets
    }
}
