/*
 * Drives MainActivity end to end on Robolectric. Each test launches it, talks to it over the
 * engine's messenger the way Dart would, and checks replies, messages sent to Dart, preferences,
 * scheduled work, notifications and started activities. call returns the reply of a call answered
 * at once; calls answered later on the main looper go through dartCall with a callback, followed
 * by until. WorkManager is replaced by a synchronous test instance before each test, so the ROM
 * check can be scheduled and inspected.
 */
package com.elvovel.pro

import android.Manifest.permission.QUERY_ALL_PACKAGES
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.channel.PackageConfig
import channels.MethodCall
import com.elvovel.pro.rom.RomUpdateWorker
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import io.flutter.embedding.engine.Reply
import io.flutter.embedding.engine.Reply.Success
import kotlinx.coroutines.isActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Set by launch; every test must launch before it touches activity or dart.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * The messenger lists the registered channels and the messages sent to Dart, and lets tests
     * call in as Dart.
     */
    private val dart get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * Must run before launch, because the activity schedules its ROM check at startup.
     */
    @Before
    fun workManager() = WorkManagerTestInitHelper.initializeTestWorkManager(
        RuntimeEnvironment.getApplication(), Configuration.Builder().setExecutor(SynchronousExecutor()).build()
    )

    private fun launch(intent: Intent? = null): MainActivity {
        // setup takes the activity through create, start and resume, so the channels are
        // registered when it returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    private fun call(channel: String, method: String, args: Any? = null): Reply? = dart.dartCall(channel, method, args)

    /** Calls Dart makes through a callback; the main looper runs until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Gives up after ten seconds and then fails through the assertion instead of looping
        // forever.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(done())
    }

    /**
     * Only the message bodies, in the order they were sent on that channel.
     */
    private fun toDart(channel: String) = dart.sent.filter { it.channel == channel }.map { it.message }

    /**
     * Registers a fake installed package with version 1.0 and, when an APK file is given, that
     * file as its source.
     */
    private fun install(name: String, apk: File? = null) = shadowOf(activity.packageManager).installPackage(
        PackageInfo().apply {
            packageName = name
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply { packageName = name; sourceDir = apk?.path }
        }
    )

    /**
     * Saves the allow list through the app_list channel, with a hashtag map that points tag t at
     * the first package.
     */
    private fun allow(vararg packages: String) =
        call(APP_LIST, "saveSettings", mapOf("allowedPackages" to packages.toList(), "hashtagMap" to mapOf("t" to packages[0])))

    @Test
    fun launchLaysWindowRegistersChannelsLoadsSettingsAndSchedulesRomCheck() {
        // A saved allow list must be in place before launch, because startup loads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("allowed_packages", 0).edit()
            .putStringSet("allowedList", setOf("p.saved")).commit()
        launch()
        val window = activity.window
        assertEquals(Color.TRANSPARENT, window.statusBarColor)
        assertEquals(Color.TRANSPARENT, window.navigationBarColor)
        val light = APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS
        // Both light-appearance bits are clear, so the bar icons are drawn light over the
        // transparent bars.
        assertEquals(0, window.insetsController!!.systemBarsAppearance and light)
        // This is the order in which the activity registers the channels.
        assertEquals(
            listOf(CHANNEL_TYPE, DEEPLINK, "com.elvovel.pro/hyper_api", UPDATE, INSTALL, APP_LIST, SHARE, EVENTS),
            dart.channels
        )
        assertEquals(setOf("p.saved"), PackageConfig.allowedPackages)
        val nm = activity.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("rom_updates_channel").importance)
        // The ROM check is unique periodic work: every 15 minutes with a 5-minute flex, and only
        // when there is a network.
        val work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork("rom_update_check").get().single()
        assertTrue(RomUpdateWorker::class.java.name in work.tags)
        assertEquals(androidx.work.NetworkType.CONNECTED, work.constraints.requiredNetworkType)
        assertEquals(Duration.ofMinutes(15).toMillis(), work.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(Duration.ofMinutes(5).toMillis(), work.periodicityInfo!!.flexIntervalMillis)
    }

    @Test
    fun romCheckSwitchedOffSchedulesNothing() {
        // With the background check switched off in its preferences, launch schedules nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("rom_updates", 0).edit()
            .putBoolean("background_check_enabled", false).commit()
        launch()
        assertTrue(WorkManager.getInstance(activity).getWorkInfosForUniqueWork("rom_update_check").get().isEmpty())
    }

    @Test
    fun deepLinksKeepTheFirstSendAllowedOnesAndTheRomLinkAfterItsDelay() {
        val link = "exampleapp://news/1"
        // The launch intent carries a custom-scheme link and the extra that asks for the ROM
        // section.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("open_rom_section", true))
        assertSame(activity.flutterEngine, EngineHolder.engine)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/2")))
        // This link is to another host and never reaches Dart, as the final list shows.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/3")))
        // Later links leave the pending launch link unchanged.
        assertEquals(link, activity.pendingDeepLink)
        assertEquals(Success(link), call(DEEPLINK, "getInitialLink"))
        // The ROM section link is posted with a delay, so a second of looper time lets it through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val links = toDart(DEEPLINK).map { (it as MethodCall).method to it.arguments }
        // Order: the launch link, then the allowed https link, then the ROM link; the link to the
        // other host is absent.
        assertEquals(listOf(link, "https://app.example/2", "demoapp://roms").map { "onDeepLink" to it }, links)
    }

    @Test
    fun channelTypeIsSavedAndReadAndUnknownMethodsAreNotImplemented() {
        launch()
        // The type is stored in elvovel_prefs, so it outlives the activity.
        assertEquals(Success(null), call(CHANNEL_TYPE, "saveChannelType", "beta"))
        assertEquals(Success("beta"), call(CHANNEL_TYPE, "getChannelType"))
        assertEquals("beta", activity.getSharedPreferences("elvovel_prefs", 0).getString("channel_type_pref", null))
        // Every channel with a method handler answers an unknown method with NotImplemented.
        for (channel in listOf(CHANNEL_TYPE, DEEPLINK, UPDATE, APP_LIST, SHARE)) {
            assertEquals(Reply.NotImplemented, call(channel, "nothing"))
        }
    }

    @Test
    fun appListIsSentInBatchesOfFiveThenDoneAndPermissionIsAnsweredOnce() {
        launch()
        // Six packages give one full batch of five and a batch of one.
        val packages = (1..6).map { "p.app$it" }.onEach { install(it) }
        assertEquals(Success(null), allow(*packages.toTypedArray()))
        // saveSettings also stores the hashtag map in PackageConfig.
        assertEquals(mapOf("t" to "p.app1"), PackageConfig.hashtagMap)
        call(APP_LIST, "getInstalledApps")
        // The list comes back over the same channel in batches, not as the call's reply, so the
        // test waits for the done message.
        until { toDart(APP_LIST).any { (it as MethodCall).method == "done" } }
        val calls = toDart(APP_LIST).map { it as MethodCall }
        assertEquals(listOf("batch" to 5, "batch" to 1, "done" to 0), calls.map { it.method to ((it.arguments as? List<*>)?.size ?: 0) })

        val answers = mutableListOf<Reply>()
        dart.dartCall(APP_LIST, "requestPermission", null) { answers += it }
        val request = shadowOf(activity).lastRequestedPermission
        // The permission is requested with request code 1337.
        assertEquals(1337 to listOf(QUERY_ALL_PACKAGES), request.requestCode to request.requestedPermissions.toList())
        // A second result for the same request produces no further reply, as the answers list
        // shows.
        repeat(2) { activity.onRequestPermissionsResult(1337, arrayOf(QUERY_ALL_PACKAGES), intArrayOf(0)) }
        // A request the system interrupts answers with no results: not granted.
        dart.dartCall(APP_LIST, "requestPermission", null) { answers += it }
        activity.onRequestPermissionsResult(1337, arrayOf(), intArrayOf())
        assertEquals(listOf(Success(true), Success(false)), answers)
    }

    @Test
    @Config(shadows = [FailingPackageManager::class])
    fun appListFailuresAreReportedAsErrors() {
        launch()
        // A SecurityException maps to PERMISSION_DENIED, any other failure to UNEXPECTED_ERROR,
        // and an empty list to PERMISSION_SUSPECTED_EMPTY_LIST; each is sent as an error message
        // carrying that code.
        for ((failure, code) in listOf(SecurityException() to "PERMISSION_DENIED", IllegalStateException("x") to "UNEXPECTED_ERROR", null to "PERMISSION_SUSPECTED_EMPTY_LIST")) {
            FailingPackageManager.failure = failure
            // Cleared so that the first message seen comes from this round's call.
            dart.sent.clear()
            call(APP_LIST, "getInstalledApps")
            until { toDart(APP_LIST).any { (it as MethodCall).method == "error" } }
            assertEquals(code, ((toDart(APP_LIST).first() as MethodCall).arguments as Map<*, *>)["code"])
        }
    }

    @Test
    fun apkShareZipsSendsCountsAndAnswersAndAFailureAnswersUnsuccessful() {
        launch()
        // The package's source file is a 200,000-byte file in the cache directory.
        install("p.share", File(activity.cacheDir, "base.apk").apply { writeBytes(ByteArray(200_000)) })
        // Listening first gives the share_completed event a sink to reach.
        call(EVENTS, "listen")
        val answers = mutableListOf<Reply>()
        for (name in listOf("p.share", "p.missing")) {
            dart.dartCall(SHARE, "shareApk", mapOf("packageName" to name)) { answers += it }
            // Each share is awaited before the next one starts, one answer per name.
            until { answers.size == 1 + listOf("p.share", "p.missing").indexOf(name) }
        }
        val url = ((answers[0] as Success).value as Map<*, *>)["url"] as String
        // The URL points into the share provider's temp_compress folder, named after the package
        // and its version.
        assertTrue(url, url.startsWith("content://com.elvovel.pro.flutter.share_provider/temp_compress/p.share-1.0"))
        assertEquals(mapOf("success" to true, "url" to url, "limitExceeded" to false), (answers[0] as Success).value)
        // A package that is not installed answers success false with no URL, not an error.
        assertEquals(mapOf("success" to false, "url" to null, "limitExceeded" to false), (answers[1] as Success).value)
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        val prefs = util.ShareLimitUtils.getPreferences(activity)
        // Only the successful share is counted, and its package gets a last-share time.
        assertEquals(1, prefs.getInt("share_count", 0))
        assertTrue(prefs.getString("app_share_times", "")!!.contains("p.share"))
        // The share result is also sent on the events stream.
        assertEquals(Success(mapOf("type" to "share_completed", "package" to "p.share", "success" to true, "url" to url)), toDart(EVENTS)[0])
    }

    @Test
    fun appEventsReportAllowedPackagesWhileListening() {
        launch()
        // Only p.watched is allowed, so events for other packages are filtered out.
        allow("p.watched")
        call(EVENTS, "listen")
        assertTrue(activity.appListSink != null)
        fun broadcast(action: String, pkg: String) {
            activity.sendBroadcast(Intent(action, Uri.parse("package:$pkg")))
            // Idling delivers the broadcast to the registered receiver before the next step.
            shadowOf(Looper.getMainLooper()).idle()
        }
        broadcast(Intent.ACTION_PACKAGE_ADDED, "p.watched")
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "p.other")
        // Cancelling clears the sink, so the later replace event is not reported.
        call(EVENTS, "cancel")
        broadcast(Intent.ACTION_PACKAGE_REPLACED, "p.watched")
        assertNull(activity.appListSink)
        // Only the install of the allowed package reaches Dart, reported as the event installed.
        assertEquals(listOf(Success(mapOf("package_name" to "p.watched", "event" to "installed"))), toDart(EVENTS))
    }

    @Test
    fun inAppUpdateChecksStartsAnswersResultAndStreamsInstallStates() {
        launch()
        val answers = mutableListOf<Reply>()
        // No store here: Play's own manager cannot be asked.
        dart.dartCall(UPDATE, "checkForUpdate", null) { answers += it }
        until { answers.size == 1 }
        // A failed Play lookup is answered as an error with code CHECK_FAILED.
        assertEquals("CHECK_FAILED", (answers[0] as Reply.Error).code)

        // The fake reports version 7 as available and lets the test act out the user's choices.
        val fake = FakeAppUpdateManager(activity).apply { setUpdateAvailable(7) }
        // appUpdateManager is replaced after launch; startUpdate reads it on each call.
        activity.inAppUpdateHandler.appUpdateManager = fake
        // Listening on install_status lets install states reach Dart.
        call(INSTALL, "listen")
        dart.dartCall(UPDATE, "checkForUpdate", null) { answers += it }
        dart.dartCall(UPDATE, "startUpdate", null) { answers += it }
        until { fake.isConfirmationDialogVisible }
        // Request code 1276 with result 0 answers the pending call with UPDATE_CANCELLED, with
        // that result code in the message.
        shadowOf(activity).callOnActivityResult(1276, 0, null)
        fake.userRejectsUpdate()
        dart.dartCall(UPDATE, "startUpdate", null) { answers += it }
        until { answers.size == 3 && fake.isConfirmationDialogVisible }
        // Result -1, the OK code, answers the pending call with success and no value.
        shadowOf(activity).callOnActivityResult(1276, -1, null)
        fake.userAcceptsUpdate()
        // Starting the download makes the fake report a new install state through the registered
        // listener.
        fake.downloadStarts()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                Success(mapOf("updateAvailable" to true, "availableVersionCode" to 7)),
                Reply.Error("UPDATE_CANCELLED", "Result code: 0", null),
                Success(null)
            ),
            answers.drop(1)
        )
        // The last state sent to Dart has status 2, the downloading state that follows
        // downloadStarts.
        assertEquals(2, ((toDart(INSTALL).last() as Success).value as Map<*, *>)["status"])
    }

    @Test
    fun destroyCancelsScopeAndClearsSinks() {
        launch()
        // Leaves a permission request pending, so destroy has a sink to clear.
        dart.dartCall(APP_LIST, "requestPermission", null) {}
        controller.pause().stop().destroy()
        // Destroy cancels the activity's coroutine scope.
        assertFalse(activity.scope.isActive)
        assertNull(activity.permissionResultSink)
    }

    /** The package manager failing to list, or listing nothing, as [failure] says. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    class FailingPackageManager : ShadowApplicationPackageManager() {
        /**
         * Throws failure when one is set and otherwise returns an empty list, whatever the flags.
         */
        @Implementation
        override fun getInstalledApplications(flags: Int): List<ApplicationInfo> = failure?.let { throw it } ?: emptyList()

        companion object {
            // Shared across instances, so each round of the test sets it before calling.
            var failure: RuntimeException? = null
        }
    }

    /**
     * The channel names the activity registers, as Dart uses them.
     */
    companion object {
        const val CHANNEL_TYPE = "elvovel/channel_type"
        const val DEEPLINK = "deeplink_channel"
        const val UPDATE = "com.elvovel.pro/in_app_update"
        const val INSTALL = "com.elvovel.pro/install_status"
        const val APP_LIST = "com.elvovel.pro/app_list"
        const val SHARE = "com.elvovel.pro/apk_share"
        const val EVENTS = "com.elvovel.pro/app_events"
    }
}
