/*
 * Handles the app_list channel's calls. saveSettings stores the allowed packages and the hashtag
 * map, then reloads them. getInstalledApps starts the fetch on the activity's scope and answers at
 * once. requestPermission parks the result on the activity and starts the permission request on
 * the main thread. The listing's results come back as calls on the same channel through
 * AppListReporter.
 */
package applist

import android.Manifest
import android.content.Context
import app.channel.AppListFetcher
import app.channel.PackageConfig
import app.permission.UpdateCheckCoroutine
import channels.MethodCall
import channels.MethodCallHandler
import channels.MethodChannel
import com.elvovel.pro.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import results.MethodChannelResult

/**
 * The app_list channel: saving the packages to report, listing them (answered through [channel]
 * as batch / done / error calls) and asking for the package-query permission.
 */
class AppListCallHandler(val kind: Int, val activity: MainActivity, val channel: MethodChannel) :
    MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannelResult) {
        when (call.method) {
            "saveSettings" -> {
                // Kept where PackageConfig.loadSettings reads them, then loaded at once.
                val packages = call.argument<List<String>>("allowedPackages") ?: emptyList()
                // Missing arguments store an empty set or map rather than failing.
                val hashtags = call.argument<Map<String, String>>("hashtagMap") ?: emptyMap()
                activity.getSharedPreferences("allowed_packages", Context.MODE_PRIVATE).edit()
                    .putStringSet("allowedList", packages.toSet())
                    .putString("hashtagMap", JSONObject(hashtags).toString())
                    .apply()
                // apply updates the in-memory preferences at once, so loadSettings already sees
                // the new values.
                PackageConfig.loadSettings(activity)
                result.success(null)
            }
            "getInstalledApps" -> {
                // The list arrives later as calls on the channel; the call itself only starts it.
                activity.scope.launch { AppListFetcher.fetch(activity, app.main.AppListReporter(channel)) }
                result.success(null)
            }
            "requestPermission" -> {
                // Answered by MainActivity.onRequestPermissionsResult.
                activity.permissionResultSink = result
                // Main.immediate starts the request without waiting for a dispatch when the call
                // is already on the main thread.
                activity.scope.launch(Dispatchers.Main.immediate) {
                    UpdateCheckCoroutine(activity, arrayListOf(Manifest.permission.QUERY_ALL_PACKAGES), 4).invoke(null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
