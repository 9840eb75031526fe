/*
 * Runs the native startup work for the activity, which consists only of loading the saved package
 * settings.
 */
package startup

import app.channel.PackageConfig
import com.elvovel.pro.MainActivity

/** Work done once the engine is configured, before Dart asks for anything. */
object StartupTasks {
    fun run(activity: MainActivity) {
        // The app list and the package events report only the packages saved through app_list.
        PackageConfig.loadSettings(activity)
    }
}
