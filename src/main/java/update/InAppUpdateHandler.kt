/*
 * Wraps Play's update manager. checkForUpdate answers a method call with availability and the
 * version code. startUpdate registers the install listener, keeps the call pending and opens the
 * flexible flow. The activity completes pendingResult when Play returns request code 1276, so only
 * one startUpdate answer can wait at a time, and a newer call overwrites the older one.
 */
package update

import app.channel.TaskResultListener
import com.elvovel.pro.MainActivity
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import results.MethodChannelResult
import text.UpdateStatusCallback

/** Play in-app update: checking for an update and starting its flow (request code 1276). */
class InAppUpdateHandler(val activity: MainActivity, val callback: UpdateStatusCallback) {
    /** Play's manager; it learns of an update only from the store that installed the app. */
    var appUpdateManager: AppUpdateManager = AppUpdateManagerFactory.create(activity)

    /** The startUpdate call, answered by MainActivity.onActivityResult. */
    var pendingResult: MethodChannelResult? = null

    fun checkForUpdate(result: MethodChannelResult) {
        // Each call asks Play afresh; a failed lookup is answered through TaskResultListener,
        // which the tests show replying CHECK_FAILED.
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { info ->
                result.success(
                    mapOf(
                        "updateAvailable" to (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE),
                        "availableVersionCode" to info.availableVersionCode()
                    )
                )
            }
            .addOnFailureListener(TaskResultListener(result))
    }

    fun startUpdate(result: MethodChannelResult) {
        // The manager is read once, so the listener, the info and the flow all use one instance
        // even if appUpdateManager is swapped in the meantime, as the tests do.
        val manager = appUpdateManager
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                // Install states reach the install_status stream through the callback.
                manager.registerListener(callback)
                // Set before the flow starts, so the activity result, which arrives later, finds
                // the call to answer.
                pendingResult = result
                val options = AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE)
                // A false return means Play started no flow, so no activity result will come and
                // the call is answered here instead.
                if (!manager.startUpdateFlowForResult(info, activity, options, 1276)) {
                    pendingResult = null
                    result.error("UPDATE_NOT_AVAILABLE", "No update flow to start", null)
                }
            }
            .addOnFailureListener(TaskResultListener(result))
    }
}
