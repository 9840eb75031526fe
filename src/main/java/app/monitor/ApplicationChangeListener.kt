/*
 * A broadcast receiver that runs in one of two modes, chosen by which public constructor is used.
 * Built with a ContextHolder, it watches battery-change broadcasts and pushes the battery
 * temperature in degrees. Built with a MainActivity, it watches package add, remove and replace
 * broadcasts and pushes a map naming the package and the event. start stores the sink and
 * registers the receiver, onReceive forwards events to that sink, and stop unregisters. In battery
 * mode, start must come before any broadcast, because onReceive throws there if no sink is set.
 */
package app.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.util.Log
import app.channel.PackageConfig
import channels.EventSinkHandle as EventSink
import app.events.Observable
import app.host.ContextHolder
import com.elvovel.pro.MainActivity

/**
 * Listens for important system changes like battery status updates and application installs/uninstalls.
 * This class uses BroadcastReceiver to detect the changes and notifies observers through an EventSink.
 * The behavior depends on which mode it's initialized with.
 */
class ApplicationChangeListener private constructor(
    val mode: Int,
    val host: Any
) : BroadcastReceiver(), Observable {
    /**
     * Selects mode 1, the package-change path; any mode other than 0 takes the else branches.
     */
    constructor(activity: MainActivity) : this(1, activity)
    /**
     * Selects mode 0, the battery path.
     */
    constructor(host: ContextHolder) : this(0, host)

    /**
     * Shared by start, stop and onReceive. It is null until start, and stop resets it to null only
     * in package mode.
     */
    var sink: EventSink? = null;
    override fun start(owner: Any?, sink: EventSink) {
        when (mode) {
            0 -> {
                this.sink = sink;
                val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
                (host as ContextHolder).context.registerReceiver(this, filter);
            }

            else -> {
                this.sink = sink;
                val filter = IntentFilter().apply {
                    addAction(Intent.ACTION_PACKAGE_ADDED)
                    addAction(Intent.ACTION_PACKAGE_REMOVED)
                    addAction(Intent.ACTION_PACKAGE_REPLACED)
                    // Package broadcasts carry the package as a "package:" URI. Without this data
                    // scheme, the filter would match none of them.
                    addDataScheme("package")
                }
                (host as MainActivity).registerReceiver(this, filter)
            }
        }

    }

    /**
     * Only package mode guards the unregister call. In battery mode, a second stop lets the
     * IllegalArgumentException propagate.
     */
    override fun stop(owner: Any?) {
        when (mode) {
            0 -> {
                (host as ContextHolder).context.unregisterReceiver(this);
            }

            else -> {
                // Clear the sink to ensure we don't send events after stop
                sink = null

                // Unregister the receiver
                try {
                    (host as MainActivity).unregisterReceiver(this)
                } catch (e: IllegalArgumentException) {
                    // Receiver was not registered
                    Log.d("ApplicationChangeListener", "Receiver already unregistered")
                } catch (e: Exception) {
                    // Any other failure is only logged, so stop in package mode does not throw
                    // from unregistering.
                    Log.e("ApplicationChangeListener", "Error unregistering receiver", e)
                }
            }
        }

    }

    override fun onReceive(context: Context?, intent: Intent?) {
        when (mode) {
            0 -> {
                // A null intent throws NullPointerException here instead of being skipped, unlike
                // in package mode.
                val batteryIntent = intent!!
                val eventSink = sink
                    ?: throw UninitializedPropertyAccessException("lateinit property sink has not been initialized")
                // Battery temperature is reported in tenths of a degree
                val temperature = batteryIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                // For example, an extra of 315 becomes 31.5, and a missing extra yields 0.0.
                eventSink.success(temperature / 10.0);
            }

            else -> {
                // Ignore broadcasts without an intent or before the sink is set
                if (intent == null || sink == null) return;

                val data = intent.data

                if (data != null) {
                    // For a URI such as "package:a.b", this yields "a.b", the package name.
                    val packageName = data.schemeSpecificPart
                    // Packages not listed in PackageConfig.allowedPackages are dropped silently.
                    if (packageName != null && PackageConfig.allowedPackages.contains(packageName)) {
                        val event = when (intent.action) {
                            Intent.ACTION_PACKAGE_ADDED -> "installed"
                            Intent.ACTION_PACKAGE_REMOVED -> "uninstalled"
                            Intent.ACTION_PACKAGE_REPLACED -> "updated"
                            else -> return
                        }
                        // The sink is read again here, so if it became null after the earlier
                        // check, nothing is sent.
                        sink?.success(
                            mapOf(
                                "package_name" to packageName,
                                "event" to event
                            )
                        )
                    }
                }
            }
        }
    }
}
