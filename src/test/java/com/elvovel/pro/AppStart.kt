/*
 * Starts MainActivity on a Robolectric host and drives it from system properties: an optional
 * launch link, a device for the ROM check, a file of method calls made as Dart would make them, a
 * push message, and a forced run of the ROM check. Everything the app sends to Dart, every reply
 * and every posted notification is printed. Each step ends with settle, so background work it
 * started has finished before the next step begins.
 */
package com.elvovel.pro

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvovel.pro.fcm.MyFirebaseMessagingService
import com.elvovel.pro.rom.RomUpdateWorker
import io.flutter.embedding.engine.ToDart
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import java.io.File

/**
 * The app's start on this machine, with Robolectric as the Android host (not a test; the test
 * command leaves it out). See README.md for its settings.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The host's WorkManager, so that the activity's scheduled ROM check can be run here.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        System.getProperty("start.link")?.let { println("launch link: $it") }
        // The device the ROM check asks about, as codename:incremental.
        System.getProperty("start.device")?.split(":")?.let {
            // Example: "x:7" sets device x and incremental 7, while "x" alone leaves the
            // incremental empty.
            ShadowBuild.setDevice(it[0])
            ShadowBuild.setVersionIncremental(it.getOrElse(1) { "" })
        }
        val launch = Intent(context, MainActivity::class.java)
        // A link arrives as a VIEW intent, the way the system delivers a tapped link.
        System.getProperty("start.link")?.let { launch.action = Intent.ACTION_VIEW; launch.data = Uri.parse(it) }
        // setup takes the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        println("MainActivity resumed; channels registered:")
        messenger.channels.forEach { println("  $it") }
        // Messages sent during startup are printed first; the listener then prints the rest as
        // they are sent.
        messenger.sent.forEach(::printToDart)
        messenger.listener = ::printToDart
        settle()

        // Each line holds a channel, a method and optional JSON arguments; blank lines and lines
        // starting with # are skipped.
        System.getProperty("start.calls")?.let { path ->
            File(path).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val parts = line.split(Regex("\\s+"), 3)
                // The split makes at most three parts, so spaces inside the JSON stay in the third
                // part. Wrapping it in brackets lets any JSON value parse, even a bare string or
                // number; {"a":[1]} becomes a map from a to a list holding 1.
                val args = parts.getOrNull(2)?.let { plain(JSONArray("[$it]").get(0)) }
                println("dart -> ${parts[0]} ${parts[1]} $args")
                messenger.dartCall(parts[0], parts[1], args) { println("  reply: $it") }
                settle()
            }
        }

        System.getProperty("start.push")?.let { json ->
            val push = JSONObject(json)
            val data = push.optJSONObject("data") ?: JSONObject()
            println("push from ${push.optString("from")}: $data")
            // Delivered as the system hands a push to the messaging service.
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", push.optString("from"))
            // Data values become string extras, so a number 3 arrives as "3".
            data.keys().forEach { intent.putExtra(it, data.get(it).toString()) }
            // startCommand hands the intent to the service as a delivered start command.
            Robolectric.buildService(MyFirebaseMessagingService::class.java, intent).create().startCommand(0, 1)
            settle()
        }

        if (System.getProperty("start.rom") != null) {
            // The ROM worker is found by its class-name tag.
            val work = WorkManager.getInstance(context).getWorkInfosByTag(RomUpdateWorker::class.java.name).get()
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            work.forEach {
                // Marking the constraints and the period delay as met makes the test driver run
                // the periodic work now.
                driver.setAllConstraintsMet(it.id)
                driver.setPeriodDelayMet(it.id)
            }
            settle()
            // Periodic work returns to ENQUEUED after a run, which the printed message explains.
            WorkManager.getInstance(context).getWorkInfosByTag(RomUpdateWorker::class.java.name).get()
                .forEach { println("ROM check: ${it.state}${if (it.state == WorkInfo.State.ENQUEUED) " (ran, waiting for its next period)" else ""}") }
        }

        val manager = context.getSystemService(NotificationManager::class.java)
        // Prints every notification the app posted, with its channel, title and text.
        shadowOf(manager).allNotifications.forEach {
            val extras = it.extras
            println("notification [${it.channelId}] ${extras.getCharSequence("android.title")}: ${extras.getCharSequence("android.text")}")
        }
    }

    private fun printToDart(sent: ToDart) = println("app -> dart ${sent.channel}: ${sent.message}")

    /** Runs the main looper until the app's background work has answered for a while. */
    private fun settle() {
        // Ten rounds in a row are needed, each idle both before and after a 50 ms pause. Any new
        // work resets the count, so this waits for at least half a second of quiet.
        var quiet = 0
        while (quiet < 10) {
            val before = shadowOf(Looper.getMainLooper()).isIdle
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
            quiet = if (before && shadowOf(Looper.getMainLooper()).isIdle) quiet + 1 else 0
        }
    }

    /** JSON as the plain maps and lists that the Flutter codec hands to the app. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        // JSON null becomes Kotlin null, as a codec null would.
        JSONObject.NULL -> null
        else -> value
    }
}
