/*
 * Turns each install state into a map of status, byte counts and error code and sends it to the
 * stream sink; while no sink is set, states are dropped.
 */
package install

import channels.EventSinkHandle
import com.elvovel.pro.MainActivity
import com.google.android.play.core.install.InstallState

/** Hands the in-app update's install states to the install_status stream while Dart listens. */
class InstallStatusHandler(val activity: MainActivity) {
    /**
     * Set and cleared by EventStreamHandler's kind 0.
     */
    var sink: EventSinkHandle? = null

    fun onStateUpdate(state: InstallState) {
        sink?.success(
            mapOf(
                "status" to state.installStatus(),
                "bytesDownloaded" to state.bytesDownloaded(),
                "totalBytesToDownload" to state.totalBytesToDownload(),
                "installErrorCode" to state.installErrorCode()
            )
        )
    }
}
