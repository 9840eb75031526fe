// Stand-in for androidx.core's WindowInsetsControllerCompat implementation base (kept here under
// the name the app uses); the subclasses in insets hand on to the Android framework.
package android.support.v4.media.session

import android.view.Window

/** Sets whether the system bars draw dark content for a light background. */
abstract class AppearanceController(val window: Window) {
    abstract fun setLightStatusBars(light: Boolean)

    abstract fun setLightNavigationBars(light: Boolean)
}
