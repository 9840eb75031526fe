/*
 * Robolectric tests that deliver message intents to one MyFirebaseMessagingService instance and
 * then read what the shadow NotificationManager holds. Before pushing, each test seeds the shared
 * preferences the service reads: Flutter's "FlutterSharedPreferences" with "flutter."-prefixed
 * keys, and "allowed_packages". The push helper starts the same service with a rising start id.
 * The other helpers pull the title, text and tap intent out of posted notifications. Assertions
 * count everything posted so far in a test, so each test's pushes and checks must stay in order.
 */
package com.elvovel.pro.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import com.elvovel.pro.MainActivity
import com.elvovel.pro.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create()
    /**
     * Raised before each delivery, so the first startCommand gets id 1 and no two share an id.
     */
    private var startId = 0

    /**
     * commit() writes synchronously, so the values are in place before the next push reads them;
     * only string values are written.
     */
    private fun flutterPrefs(vararg pairs: Pair<String, String>) = app.getSharedPreferences("FlutterSharedPreferences", 0)
        .edit().apply { pairs.forEach { putString(it.first, it.second) } }.commit()

    /** Delivers a push as the Firebase stand-in does; ids come from the clock, so pushes are 2 ms apart. */
    private fun push(vararg data: Pair<String, String>) {
        Thread.sleep(2)
        val intent = Intent("com.google.firebase.MESSAGING_EVENT")
        data.forEach { intent.putExtra(it.first, it.second) }
        service.withIntent(intent).startCommand(0, ++startId)
    }

    private fun posted() = shadowOf(manager).allNotifications
    /**
     * single() throws when no notification or more than one has this title, so every lookup also
     * checks that the title is unique.
     */
    private fun titled(title: String) = posted().single { it.title() == title }
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    /**
     * savedIntent is the Intent wrapped in the content PendingIntent, so its data is the link that
     * tapping opens.
     */
    private fun Notification.tap() = shadowOf(contentIntent).savedIntent

    @Test
    fun newsFollowsLanguageRule() {
        flutterPrefs("flutter.newsRegion" to "ru", "flutter.languageCode" to "ru")
        // The topic can also arrive as a "from" value with a "/topics/" prefix; with region and
        // language both "ru", messageUrl is the link used.
        push("from" to "/topics/elvovelNewsNotification", "title" to "T", "body" to "B", "messageUrl" to "https://example.org/n")
        // Russian without messageUrl, and a push without body: nothing
        push("topic" to "elvovelNewsNotification", "title" to "T2", "body" to "B", "messageUrlGlobal" to "https://example.org/g")
        push("topic" to "elvovelNewsNotification", "title" to "T3", "messageUrl" to "https://example.org/n")
        // single() proves that only the first of the three pushes posted anything.
        val n = posted().single()
        assertEquals(listOf("T", "B", "elvovel_news_channel"), listOf(n.title(), n.text(), n.channelId))
        assertEquals(R.drawable.ic_stat_news, n.smallIcon.resId)
        assertEquals(Uri.parse("https://example.org/n"), n.tap().data)

        // With region "global" and language "en" the service reads messageUrlGlobal; a mailto:
        // link does not become the tap target, and the tap opens MainActivity instead.
        flutterPrefs("flutter.newsRegion" to "global", "flutter.languageCode" to "en")
        push("topic" to "elvovelNewsNotification", "title" to "G", "body" to "B", "messageUrlGlobal" to "mailto:a@example.org")
        assertEquals(MainActivity::class.java.name, titled("G").tap().component?.className)
    }

    @Test
    fun appUpdateSkipsAndTexts() {
        // hashtagMap is JSON from hashtag to package name; only "cam" is installed below, at
        // version 42.
        app.getSharedPreferences("allowed_packages", 0).edit()
            .putString("hashtagMap", """{"cam":"org.cam","gal":"org.gal"}""").commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.cam"; longVersionCode = 42 })
        // "off" is switched off. "gal" has no entry, yet it posts later, so a missing toggle
        // counts as on.
        flutterPrefs("flutter.languageCode" to "ru", "flutter.notificationToggles" to """{"off":false,"cam":true}""")
        // Each of these posts nothing: version 42 is not above the installed 42, minSdk 99 is
        // above the device, "off" is toggled off, topic "other" is not the update topic, and the
        // last has no hashtag. A push with no topic still takes the update path.
        push("topic" to "elvovelAppsUpdateNotification", "hashtag" to "cam", "rawVersion" to "42")
        push("hashtag" to "gal", "minSdk" to "99")
        push("hashtag" to "off")
        push("topic" to "other", "hashtag" to "gal")
        push("rawVersion" to "43")
        assertTrue(posted().isEmpty())

        // 43 is above the installed 42, so this posts; although the language is "ru", the tap uses
        // messageUrlGlobal.
        push("hashtag" to "cam", "rawVersion" to "43", "messageUrl" to "https://example.org/l", "messageUrlGlobal" to "https://example.org/g")
        push("hashtag" to "gal", "body" to "New build")
        // The title is the hashtag in «»; with no body the text falls back to a fixed update
        // message.
        val n = titled("«cam»")
        assertEquals(listOf("Доступно обновление!", "apps_update_channel"), listOf(n.text(), n.channelId))
        assertEquals(R.drawable.ic_stat_apps, n.smallIcon.resId)
        assertEquals(Uri.parse("https://example.org/g"), n.tap().data)
        assertEquals("New build", titled("«gal»").text())
    }

    @Test
    fun closebetaPostsDebugNotices() {
        // A versionName ending in "-closebeta" makes the service also post debug notices.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.0-closebeta"
        push("topic" to "elvovelAppsUpdateNotification")
        val debug = posted().single()
        assertEquals(listOf("🚨 FCM Debug Error", "Отсутствует hashtag в данных", "apps_debug_channel"),
            listOf(debug.title(), debug.text(), debug.channelId))
        // A too-low SDK and an installed version that is up to date: each push leaves its debug
        // notice, the ⚠️ or ℹ️ notice and the update, though they are posted within the same ms.
        app.getSharedPreferences("allowed_packages", 0).edit().putString("hashtagMap", """{"cam":"org.cam"}""").commit()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.cam"; longVersionCode = 42 })
        repeat(20) {
            push("hashtag" to "cam", "minSdk" to "99")
            push("hashtag" to "cam", "rawVersion" to "42")
        }
        // 41 debug errors are 1 from the hashtag-less push plus 1 for each of the 40 pushes in the
        // loop; «cam» is 40 because in this mode both kinds of push still post the update.
        assertEquals(mapOf("🚨 FCM Debug Error" to 41, "⚠️ Версия Android ниже минимальной" to 20, "ℹ️ Info" to 20, "«cam»" to 40),
            posted().groupingBy { it.title() }.eachCount())
        // Error path: preferences of the wrong type make the update path throw
        app.getSharedPreferences("allowed_packages", 0).edit().putString("allowedList", "x").commit()
        push("hashtag" to "cam")
        // The error fallback is posted on the update channel, while the debug channel carries the
        // exception text.
        assertEquals("apps_update_channel", titled("⚠️ Ошибка FCM").channelId)
        assertTrue(posted().any { it.channelId == "apps_debug_channel" && it.text()!!.startsWith("Error in onMessageReceived") })
    }

    @Test
    fun imageIsRepostedUnderSameIdAndFailedFetchLeavesFirst() {
        // Reads a PNG from the module's resources, so the test must run with the module directory
        // as the working directory.
        val png = File("src/main/res/drawable/ic_stat_news.png").readBytes()
        // Port 0 asks the OS for a free port on loopback; only /p.png is served, so missing.png
        // gets the server's 404.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/p.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
        try {
            val base = "http://${server.address.hostString}:${server.address.port}"
            push("hashtag" to "bad", "body" to "b", "image" to "$base/missing.png")
            push("hashtag" to "good", "body" to "b", "image" to "$base/p.png")
            // One executor runs the fetches in order: once "good" has its picture, "bad" is done.
            val deadline = System.currentTimeMillis() + 10_000
            // Polls for up to 10 s, because the fetch finishes off the test thread.
            while (titled("«good»").getLargeIcon() == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            // Two notifications, not three: adding the picture replaces the notification rather
            // than posting another.
            assertEquals(2, posted().size)
            assertNotNull(titled("«good»").getLargeIcon())
            assertNull(titled("«bad»").getLargeIcon())
        } finally {
            server.stop(0)
        }
    }
}
