// Stand-ins for androidx.core's WindowCompat / WindowInsetsControllerCompat per-SDK internals
// (kept here under the names the app uses); each hands on to the Android framework.
package insets

import android.annotation.SuppressLint
import android.support.v4.media.session.AppearanceController
import android.view.View
import android.view.Window
import android.view.WindowInsetsController

/** Lets the app lay its content out under the system bars. */
object DecorFitting {
    /**
     * Takes no flag, so only the false case of androidx's setDecorFitsSystemWindows is done, never
     * true.
     */
    @SuppressLint("NewApi")
    fun applyApi35(window: Window) = window.setDecorFitsSystemWindows(false)

    @SuppressLint("NewApi")
    fun applyApi30(window: Window) {
        // As androidx does on 30 to 34: the stable-layout flag too, for views that still read it.
        val decorView = window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.setDecorFitsSystemWindows(false)
    }
}

/** API 30 and later: the window's insets controller keeps the bar appearance. */
@SuppressLint("NewApi")
class InsetsControllerApi30(window: Window) : AppearanceController(window) {
    override fun setLightStatusBars(light: Boolean) =
        appearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, light)

    override fun setLightNavigationBars(light: Boolean) =
        appearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, light)

    private fun appearance(mask: Int, on: Boolean) =
        window.insetsController!!.setSystemBarsAppearance(if (on) mask else 0, mask)
}

/** Before API 30: decor view flags; a platform ignores the flags it does not know yet. */
@Suppress("DEPRECATION")
class InsetsControllerLegacy(window: Window) : AppearanceController(window) {
    override fun setLightStatusBars(light: Boolean) = flag(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light)

    override fun setLightNavigationBars(light: Boolean) = flag(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light)

    private fun flag(flag: Int, on: Boolean) {
        val decorView = window.decorView
        val flags = decorView.systemUiVisibility
        // When it turns a flag on, androidx also clears the translucent bar window flag and sets
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, which this code leaves alone.
        decorView.systemUiVisibility = if (on) flags or flag else flags and flag.inv()
    }
}

/** API 35 uses the same framework controller as 30. */
typealias InsetsControllerApi35 = InsetsControllerApi30

/** API 26 to 29 use the decor flags, light navigation bar included. */
typealias InsetsControllerApi26 = InsetsControllerLegacy
