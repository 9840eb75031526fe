/*
 * Drives the "com.elvovel.pro/hyper_api" method channel of a fully set-up MainActivity through
 * dartCall and checks each reply. Kotlin runs init blocks and property initializers in the order
 * they are written, so the test WorkManager exists before the activity is built and can schedule
 * its periodic check. The ROM check reaches a local RomUpdateServer through the "rom.update.url"
 * property, and the mirror speed test reaches a loopback HttpServer. Replies may arrive only after
 * main looper work, so every call idles that looper until a reply appears.
 */
package hyperapi

import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvovel.pro.MainActivity
import com.elvovel.pro.rom.RomUpdateWorker
import com.sun.net.httpserver.HttpServer
import io.flutter.embedding.engine.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import romserver.RomUpdateServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class HyperApiHandlerTest {
    init {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Network calls answer on the main looper, so it is run until the reply is there
    private fun call(method: String, args: Any? = null): Reply {
        var reply: Reply? = null
        // The callback stores the reply; if none comes within 20 s, reply!! throws.
        activity.flutterEngine!!.dartExecutor.binaryMessenger.dartCall("com.elvovel.pro/hyper_api", method, args) { reply = it }
        val deadline = System.currentTimeMillis() + 20_000
        while (reply == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return reply!!
    }

    /**
     * Casting to Reply.Success throws if the channel answered with an error or not-implemented.
     */
    private fun value(method: String, args: Any? = null) = (call(method, args) as Reply.Success).value

    @Test
    fun deviceInfoRomCheckSavedVersionSwitchAndMirrorSpeed() {
        ShadowBuild.setDevice("heat")
        ShadowBuild.setVersionIncremental("OS1.0.2.0.UMXMIXM")
        ShadowBuild.setVersionRelease("14")
        val info = value("getDeviceInfo") as Map<*, *>
        // The device "heat" with incremental OS1.0.2.0.UMXMIXM is reported as codename "fire",
        // region "MI" and ROM name "fire_global".
        assertEquals(listOf("fire", "MI", "fire_global"), listOf(info["codename"], info["region"], info["romName"]))

        val server = RomUpdateServer().start(0)
        System.setProperty("rom.update.url", server.url)
        // The server is stopped in finally even if the call fails, so the next call finds no
        // server.
        val rom = try { value("checkRomUpdate") as Map<*, *> } finally { server.stop() }
        // An update is available because the server's OS1.0.8.0.UMXMIXM is newer than the
        // installed OS1.0.2.0.UMXMIXM.
        assertEquals(listOf(true, "OS1.0.8.0.UMXMIXM", "4.2G"), listOf(rom["updateAvailable"], rom["latestVersion"], rom["fileSize"]))
        assertEquals(mapOf("System" to listOf("Security patch 2024-12")), rom["changelog"])
        assertTrue(call("checkRomUpdate") is Reply.Error) // no server answers now
        System.clearProperty("rom.update.url")

        val prefs = activity.getSharedPreferences("rom_updates", 0)
        prefs.edit().putString("last_known_version", "OS1.0.8.0.UMXMIXM").commit()
        assertEquals("OS1.0.8.0.UMXMIXM", value("getLastKnownVersion"))
        // With no stored "background_check_enabled" the check reports true.
        assertEquals(true, value("isBackgroundCheckEnabled"))
        value("setBackgroundCheckEnabled", mapOf("enabled" to false))
        assertEquals(false, prefs.getBoolean("background_check_enabled", true))
        assertEquals(false, value("isBackgroundCheckEnabled"))

        val paths = mutableListOf<String>()
        val mirror = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        mirror.createContext("/") { ex ->
            paths += ex.requestURI.path
            Thread.sleep(50) // waiting for the headers counts against the speed, so it is above 0
            ex.sendResponseHeaders(200, 65536)
            ex.responseBody.use { it.write(ByteArray(65536)) }
        }
        mirror.start()
        // The URI is built from the host address, so an IPv6 loopback still gives a valid base.
        val base = URI("http", null, mirror.address.address.hostAddress, mirror.address.port, "/", null, null)
        val speed = try { value("testMirrorSpeed", mapOf("mirror" to "$base", "path" to "/rom/a.zip")) } finally { mirror.stop(0) }
        // The handler's 50 ms wait means the measured time is never zero, so the speed is finite
        // and positive.
        assertTrue(speed as Double > 0.0)
        // The mirror and the path are joined, and only one request is made.
        assertEquals(listOf("/rom/a.zip"), paths)

        assertEquals(Reply.NotImplemented, call("downloadRom"))
    }

    @Test
    fun switchingOffCancelsScheduledCheck() {
        val work = { WorkManager.getInstance(activity).getWorkInfosByTag(RomUpdateWorker::class.java.name).get() }
        // Setting up the activity left exactly one enqueued check; switching off leaves none
        // enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        value("setBackgroundCheckEnabled", mapOf("enabled" to false))
        assertTrue(work().none { it.state == WorkInfo.State.ENQUEUED })
    }
}
