/*
 * Each install state from Play goes to whatever handler the activity holds at that moment; if no
 * handler is set, the state is dropped.
 */
package text

import com.elvovel.pro.MainActivity
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

/** Play's install state listener for the in-app update: forwards each state to the activity. */
class UpdateStatusCallback(val kind: Int, val activity: MainActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        activity.installStatusHandler?.onStateUpdate(state)
    }
}
