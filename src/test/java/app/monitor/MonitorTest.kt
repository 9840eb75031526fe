/*
 * Starts each monitor with an event sink that records successes, changes system state through
 * Robolectric, and drains the main looper so any queued callback runs before the check.
 */
package app.monitor

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import app.host.ContextHolder
import channels.EventSinkHandle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Any?>()
    /**
     * Only success events are recorded; errors and end of stream are ignored.
     */
    private val sink = object : EventSinkHandle {
        override fun success(event: Any?) { events += event }
        override fun error(code: String, message: String?, details: Any?) {}
        override fun endOfStream() {}
    }

    @Test
    fun thermalStatusIsForwarded() {
        val power = context.getSystemService(PowerManager::class.java)!!
        ThermalStatusListener(power).start(null, sink)
        shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        // Draining the main looper delivers any callback queued on it before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(PowerManager.THERMAL_STATUS_SEVERE), events)
    }

    @Test
    fun batteryTemperatureIsForwardedInDegrees() {
        ApplicationChangeListener(ContextHolder(context)).start(null, sink)
        // The battery temperature extra is in tenths of a degree, so 315 is forwarded as 31.5.
        context.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any?>(31.5), events)
    }
}
