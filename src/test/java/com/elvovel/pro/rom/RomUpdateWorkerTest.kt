/*
 * Tests RomUpdateWorker against a local RomUpdateServer whose URL reaches the worker through the
 * "rom.update.url" system property. The device codename and incremental version, set through
 * ShadowBuild, decide what the worker looks up and compares. One test goes the scheduled way:
 * MainActivity enqueues periodic work and the WorkManager test driver releases it. The other calls
 * doWork directly. Results show up as "last_known_version" in the "rom_updates" preferences and as
 * notification 1001.
 */
package com.elvovel.pro.rom

import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.ListenableWorker.Result
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.elvovel.pro.MainActivity
import com.elvovel.pro.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import romserver.RomUpdateServer

@RunWith(RobolectricTestRunner::class)
class RomUpdateWorkerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("rom_updates", 0)
    private val nm = app.getSystemService(NotificationManager::class.java)!!
    private val server = RomUpdateServer().start(0)

    @Before
    fun pointAtServer() {
        System.setProperty("rom.update.url", server.url)
        ShadowBuild.setVersionRelease("15")
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("rom.update.url")
    }

    private fun device(codename: String, incremental: String) {
        ShadowBuild.setDevice(codename)
        ShadowBuild.setVersionIncremental(incremental)
    }

    private fun runWorker(): Result =
        runBlocking { TestListenableWorkerBuilder.from(app, RomUpdateWorker::class.java).build().doWork() }

    @Test
    fun scheduledCheckStoresNewerVersionAndNotifies() {
        device("marble", "OS1.0.6.0.UMRMIXM")
        // The test WorkManager must exist before MainActivity is set up, or the activity's enqueue
        // would not land in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // single() checks that the activity enqueued exactly one work item tagged with the
        // worker's class name.
        val work = WorkManager.getInstance(app).getWorkInfosByTag(RomUpdateWorker::class.java.name).get().single()
        // Periodic work runs only once both its constraints and its period delay are marked met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }
        // The driver only starts the coroutine worker; its notification marks the end of the run
        val deadline = System.currentTimeMillis() + 20_000
        while (shadowOf(nm).getNotification(null, 1001) == null && System.currentTimeMillis() < deadline) Thread.sleep(10)

        // The server's latest for "marble" is OS2.0.3.0.VMRMIXM, newer than the installed
        // OS1.0.6.0.UMRMIXM, so it is stored.
        assertEquals("OS2.0.3.0.VMRMIXM", prefs.getString("last_known_version", null))
        val n = shadowOf(nm).getNotification(null, 1001)
        assertEquals("rom_updates_channel", n.channelId)
        assertEquals(R.drawable.ic_stat_rom, n.smallIcon.resId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertTrue(tap.getBooleanExtra("open_rom_section", false))
    }

    @Test
    fun noUpdateUnknownDeviceAndErrors() {
        // The installed version equals the server's latest. The run succeeds, but nothing is
        // stored or posted, so the version is written only when it is newer.
        device("marble", "OS2.0.3.0.VMRMIXM")
        assertEquals(Result.success(), runWorker())
        assertNull(prefs.getString("last_known_version", null))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        device("Unknown", "OS2.0.3.0.VMRMIXM")
        // The codename "Unknown" ends in failure, not retry, so WorkManager will not run it again
        // soon.
        assertEquals(Result.failure(), runWorker())

        device("spes", "V14.0.4.0.TGCMIXM") // not in the server's data: no host answers 200
        assertEquals(Result.retry(), runWorker())
        device("marble", "OS1.0.6.0.UMRMIXM")
        // With the server down the run is retried and no version is stored; @After calls stop
        // again afterwards.
        server.stop()
        assertEquals(Result.retry(), runWorker())
        assertNull(prefs.getString("last_known_version", null))
    }
}
