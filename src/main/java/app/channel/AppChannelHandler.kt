/*
 * Routes Dart method calls by joining the handler's kind and the method name into one key, so one
 * class serves several channels. Channel-type calls read and write a string in the activity's
 * preferences. Deep-link and update calls go to state or handlers held by the activity. shareApk
 * runs on the activity's scope: it finds the installed APK and compresses it, then on the main
 * thread builds a content URI and opens a share chooser, and finally hands the outcome to a
 * coroutine that answers Dart.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import app.dispatch.TaskDispatcher
import app.main.runCoroutine
import channels.MethodCall
import channels.MethodCallHandler
import com.elvovel.pro.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import results.MethodChannelResult
import share.ShareSetup
import java.io.File

/**
 * The activity's method channels, by kind: 0 channel_type, 1 deeplink_channel, 2 in_app_update,
 * 3 apk_share. Methods a channel does not know answer not implemented.
 */
class AppChannelHandler(val activity: MainActivity, val kind: Int) : MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannelResult) {
        // A pair that matches no branch, such as "1/startUpdate", falls through to notImplemented.
        when ("$kind/${call.method}") {
            "0/getChannelType" -> result.success(prefs().getString(activity.channelTypePrefKey, null))
            "0/saveChannelType" -> {
                // apply writes to disk asynchronously, so the success reply can reach Dart before
                // the value is saved.
                prefs().edit().putString(activity.channelTypePrefKey, call.arguments as String?).apply()
                result.success(null)
            }
            // The first accepted link, kept for a Dart side that was not listening when it came.
            "1/getInitialLink" -> result.success(activity.pendingDeepLink)
            "2/checkForUpdate" -> activity.inAppUpdateHandler.checkForUpdate(result)
            "2/startUpdate" -> activity.inAppUpdateHandler.startUpdate(result)
            "3/shareApk" -> shareApk(call.argument<String>("packageName"), result)
            else -> result.notImplemented()
        }
    }

    private fun prefs() = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)

    /** Zips the installed APK off the main thread and offers it in a share chooser. */
    private fun shareApk(packageName: String?, result: MethodChannelResult) {
        val handler = ShareCompletionHandler(activity, packageName, result)
        activity.scope.launch {
            val file = try {
                // A null packageName throws here and is caught like a missing package, which
                // leaves file null.
                val info = activity.packageManager.getPackageInfo(packageName!!, 0)
                val apk = File(info.applicationInfo!!.sourceDir)
                // The result is cast to File?, so a compression that yields null also leaves file
                // null.
                runCoroutine(ApkCompressCoroutine(activity, apk, packageName, info.versionName, null)) as File?
            } catch (e: Exception) {
                Log.e("AppsShare", "APK not found for $packageName", e)
                null
            }
            // Starting the chooser and answering Dart both happen on the main thread.
            withContext(Dispatchers.Main) {
                val url = try {
                    val authority = TaskDispatcher(4, ShareSetup.share).invoke() as String
                    // A null file throws here, so every earlier failure ends in the catch below
                    // with url null.
                    val uri = FileProvider.getUriForFile(activity, authority, file!!)
                    val send = Intent(Intent.ACTION_SEND).apply {
                        // The MIME type follows the returned file's extension: the zip type for a
                        // zipped result, the package-archive type otherwise.
                        type = if (file.extension == "zip") "application/zip" else "application/vnd.android.package-archive"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // Without this flag the receiving app could not read the content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    activity.startActivity(Intent.createChooser(send, null))
                    uri.toString()
                } catch (e: Exception) {
                    Log.e("AppsShare", "Failed to share APK of $packageName", e)
                    null
                }
                // The handler counts a share that went out and answers Dart either way.
                runCoroutine(if (url != null) FlagSetCoroutine(handler, true, url, null) else ResetShareCountCoroutine(handler, null, 0))
            }
        }
    }
}
