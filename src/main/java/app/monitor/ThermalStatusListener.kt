/*
 * Forwards each thermal status code from PowerManager to the sink given to start. start must run
 * before any callback, since reading the lateinit sink unset throws; stop only removes the
 * listener.
 */
package app.monitor

import android.os.PowerManager
import android.os.PowerManager.OnThermalStatusChangedListener
import channels.EventSinkHandle as EventSink
import app.events.Observable

class ThermalStatusListener(val powerManager: PowerManager) : Observable, OnThermalStatusChangedListener {
    lateinit var sink: EventSink

    override fun start(owner: Any?, sink: EventSink) {
        this.sink = sink;
        powerManager.addThermalStatusListener(this);
    }

    override fun stop(owner: Any?) {
        powerManager.removeThermalStatusListener(this);
    }

    override fun onThermalStatusChanged(status: Int) {
        sink.success(status)
    }
}
