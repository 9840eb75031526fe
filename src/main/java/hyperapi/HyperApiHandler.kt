/*
 * Dispatches the ROM channel's methods. Quick reads and writes answer directly, while
 * checkRomUpdate and testMirrorSpeed run on an IO coroutine scope and post their reply back to the
 * main looper. activity, bridge and store must be set before the first call, since every branch
 * asserts them non-null.
 */
package hyperapi

import android.app.Activity
import android.os.Handler
import android.os.Looper
import channels.MethodCall
import channels.MethodCallHandler
import hyper.HyperBridge
import hyper.HyperStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import results.MethodChannelResult

/**
 * Answers the Dart side's ROM calls on "com.elvovel.pro/hyper_api". MainActivity creates it with
 * [kind] 22 and sets [activity], [bridge] and [store] right after registering it.
 */
class HyperApiHandler(val kind: Int) : MethodCallHandler {
    var activity: Activity? = null
    var bridge: HyperBridge? = null
    var store: HyperStore? = null

    private val scope = CoroutineScope(Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onMethodCall(call: MethodCall, result: MethodChannelResult) {
        when (call.method) {
            "getDeviceInfo" -> result.success(bridge!!.deviceInfoMap())
            "checkRomUpdate" -> inBackground(result, "CHECK_FAILED") { bridge!!.checkForUpdate() }
            "getLastKnownVersion" -> result.success(store!!.lastKnownVersion(activity!!))
            "isBackgroundCheckEnabled" -> result.success(store!!.isBackgroundCheckEnabled(activity!!))
            "setBackgroundCheckEnabled" -> {
                // A missing enabled argument counts as true.
                store!!.setBackgroundCheckEnabled(activity!!, call.argument<Boolean>("enabled") ?: true)
                result.success(null)
            }
            "testMirrorSpeed" -> inBackground(result, "SPEED_TEST_FAILED") {
                // A missing mirror throws inside the work, so Dart gets SPEED_TEST_FAILED; a
                // missing path is taken as empty.
                bridge!!.mirrorSpeed(call.argument<String>("mirror")!!, call.argument<String>("path") ?: "")
            }
            else -> result.notImplemented()
        }
    }

    // Network work leaves the main thread; the engine takes replies on the main thread only.
    private fun inBackground(result: MethodChannelResult, errorCode: String, work: suspend () -> Any?) {
        scope.launch {
            val outcome = runCatching { work() }
            mainHandler.post {
                // Any exception from work becomes an error reply carrying its message; on success
                // the returned value is passed as is.
                outcome.fold({ result.success(it) }, { result.error(errorCode, it.message, null) })
            }
        }
    }
}
