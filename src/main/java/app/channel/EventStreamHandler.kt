/*
 * Connects Dart's event streams to the activity. start stores the sink where producers look for it
 * and, for app events, also starts an ApplicationChangeListener. stop undoes the same steps. Kind
 * 0 only swaps the install status handler's sink.
 */
package app.channel

import app.events.Observable
import app.monitor.ApplicationChangeListener
import channels.EventSinkHandle
import com.elvovel.pro.MainActivity

/** Kind 0: the install_status stream; any other kind: the app_events stream. */
class EventStreamHandler(val activity: MainActivity, val kind: Int) : Observable {
    private var listener: ApplicationChangeListener? = null

    override fun start(owner: Any?, sink: EventSinkHandle) {
        if (kind == 0) {
            // While installStatusHandler is null, the sink is dropped and no install states are
            // streamed.
            activity.installStatusHandler?.sink = sink
            return
        }
        // appListSink also carries share_completed events.
        activity.appListSink = sink
        listener = ApplicationChangeListener(activity).also { it.start(owner, sink) }
    }

    override fun stop(owner: Any?) {
        if (kind == 0) {
            activity.installStatusHandler?.sink = null
            return
        }
        listener?.stop(owner)
        listener = null
        activity.appListSink = null
    }
}
