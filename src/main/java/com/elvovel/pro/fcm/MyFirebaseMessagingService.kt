/*
 * Receives Firebase Cloud Messaging pushes and turns them into Android notifications.
 * onMessageReceived holds a short partial wake lock and works out from the version name whether
 * debug notices are on, then routes by topic. News messages are matched against the stored news
 * region and the app language. App-update messages must pass a chain of checks (minimum SDK,
 * hashtag, installed version, per-hashtag toggle) before a localized title is built. Every
 * user-facing notice goes through showNotification, which ensures its channel, picks a link or the
 * main screen as tap target, posts it and hands any image to one background thread; the
 * companion's lastId is shared so posted ids keep rising.
 */
package com.elvovel.pro.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.support.v4.media.session.WatchChange
import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.elvovel.pro.MainActivity
import com.elvovel.pro.R

import app.channel.PackageConfig

import images.NotificationImageTask

import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import notifications.NotificationBuilder
import notifications.NotificationStyle

import localization.LocalizedStrings
import settings.NotificationToggles

/**
 * Handles incoming pushes on the Firebase service. Only the message callback does real work; the
 * token and send callbacks just log.
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * The two topic sets are compared against the resolved topic string. A topic found in neither
     * set is dropped before any update check runs.
     */
    companion object {
        val appsUpdateTopics = setOf("elvovelAppsUpdateNotification")
        val newsTopics = setOf("elvovelNewsNotification")
        /**
         * Last notification id handed out by showNotification. It lives in the companion, so it
         * spans every service instance in the process.
         */
        private var lastId = 0
    }

    /**
     * Lazy, so the thread is made the first time it is used. Being a single thread, image tasks
     * run one at a time in the order they were submitted.
     */
    private val executor: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    override fun onDeletedMessages() {
        Log.i("FCM", "Messages deleted from server")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        var wakeLock: PowerManager.WakeLock? = null
        try {
            val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
            // acquire(5000) lets the lock time out on its own after 5 s. The finally block
            // releases it sooner if it is still held.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "elvovel::FCMLock")
                .apply { acquire(5000) }
        } catch (e: Exception) {
            // Failure only logs. wakeLock stays null, so the finally block skips it and the
            // message is still handled.
            Log.w("FCM", "❗ Не удалось взять WakeLock: $e")
        }

        val context = applicationContext
        // Debug notifications are shown only in "closebeta" builds
        var isDebugNotificationsEnabled = try {
            // Flag 0 asks for no extra package data, since only versionName is read. For example,
            // "2.1-CloseBeta" ends with closebeta when case is ignored, giving true, while "2.1"
            // gives false.
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName
            versionName?.let {
                val isClosebeta = it.endsWith("closebeta", ignoreCase = true)
                Log.i(
                    "FCM_DebugCheck",
                    "isDebugNotificationsEnabled (local check) set to: $isClosebeta (versionName: $it)"
                )
                isClosebeta
            } ?: run {
                Log.w(
                    "FCM_DebugCheck",
                    "versionName is null, debugNotificationsEnabled (local check) set to false."
                )
                false
            }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e(
                "FCM_DebugCheck",
                "Package not found for debug status (local check): ${context.packageName}",
                e
            )
            false
        } catch (e: Exception) {
            Log.e(
                "FCM_DebugCheck",
                "Error updating debug notification status (local check): ${e.message}",
                e
            )
            false
        }

        Log.i("FCM", "FCM message received from: ${message.from}")

        try {

val data = message.data
// The data field wins; otherwise the sender path is cut, e.g. "/topics/elvovelNewsNotification"
// gives "elvovelNewsNotification". A sender without "/topics/" is kept whole, so it is not in
// either set and is skipped below.
val topic = data["topic"] ?: message.from?.substringAfter("/topics/")

if (topic != null && topic in newsTopics) {

    // The region falls back to "global" when WatchChange.newsRegion returns null. langDevice comes
    // from getLanguageCode and is already lowercased.
    val languageCode = WatchChange.newsRegion(this) ?: "global"
    val langDevice = getLanguageCode()

    // Условие 1: Поиск ключа "ru"
    val isLangRu = languageCode == "ru"
    // Both must agree: the stored news region is exactly "ru" and the app/device language starts
    // with "ru". When they disagree, neither branch below shows anything.
    val isRu = isLangRu && langDevice.startsWith("ru")

    // Условие 2: Не найден ключ "ru"
    val isNotRu = languageCode != "ru" && !langDevice.startsWith("ru")

    // Worked cases: region "ru" with language "ru" gives isRu. Region "global" with language "en"
    // gives isNotRu. Region "ru" with language "en" gives neither.
    val title = data["title"]?.toString()?.trim()
    val body  = data["body"]?.toString()?.trim()
    val messageUrl = data["messageUrl"]?.toString()?.trim()
    val messageUrlGlobal  = data["messageUrlGlobal"]?.toString()?.trim()

    // The Russian path needs messageUrl. The global path needs messageUrl to be absent and
    // messageUrlGlobal present, so a message carrying both links only reaches the Russian path.
    if (!title.isNullOrEmpty() && !body.isNullOrEmpty()) {
        if (isRu) {

            if (!messageUrl.isNullOrEmpty()) {
                showNotification(
                    title,
                    body,
                    data["image"],
                    messageUrl,
                    null,
                    ("elvovel_news_channel")
                )
            }
        } else if (isNotRu) {
            // Показать глобальное уведомление, если записи для языка нет
            if (messageUrl.isNullOrEmpty() && !messageUrlGlobal.isNullOrEmpty()) {
                // The global link goes into the messageUrl slot because, for the news channel,
                // showNotification only reads that slot.
                showNotification(
                    title,
                    body,
                    data["image"],
                    messageUrlGlobal,
                    null,
                    ("elvovel_news_channel")
                )
            }
        } 
    } else {
        Log.i("FCM", "NEWS skipped: missing title or body")
    }
    // News handling ends here on every path; the finally block still releases the wake lock.
    return
}

            // Only when data["topic"] and message.from are both null does a message with no topic
            // reach the update checks.
            if (topic != null && topic !in appsUpdateTopics) {
                Log.i("FCM", "Unknown topic '$topic' → skip")
                return
            }

            val raw_Version = data["rawVersion"]
            // A missing or non-numeric rawVersion gives null, which later skips the
            // installed-version comparison, so the notice is still shown.
            val maxVersionCodeApps = raw_Version?.toIntOrNull()

            val rawMinSdk = data["minSdk"]?.trim()
            // A non-numeric minSdk becomes null and is treated as having no minimum.
            var minAndroidVersion = rawMinSdk?.toIntOrNull()

            if (rawMinSdk != null && minAndroidVersion == null) {
                Log.w(
                    "FCM",
                    "⚠️ minAndroidVersion '$minAndroidVersion' указано, но не число: '$rawMinSdk'. Продолжаем по умолчанию."
                )
                if (isDebugNotificationsEnabled) {
                    showDebugNotification(
                        "minAndroidVersion '$minAndroidVersion' указано, но не число: '$rawMinSdk'. Продолжаем по умолчанию."
                    )
                }
            }

            val currentAndroidSdk = Build.VERSION.SDK_INT

            // For example, SDK 26 with minSdk 28 drops the message in normal builds. In debug
            // builds two notices are posted and handling goes on to the real notice.
            if (minAndroidVersion != null && currentAndroidSdk < minAndroidVersion) {
                val debugMessage =
                    "Android SDK=$currentAndroidSdk < minAndroidVersion=$minAndroidVersion"
                if (isDebugNotificationsEnabled) {
                    showDebugNotification(debugMessage)
                    showNotification(
                        title = "⚠️ Версия Android ниже минимальной",
                        text = "$debugMessage\nНо вы видите это, т.к. debugNotificationsEnabled = true.",
                        imageUrl = null,
                        messageUrl = null,
                        messageUrlGlobal = null,
                        channelId = "apps_update_channel"
                    )
                } else {

                    return
                }
            }

            val hashtag = data["hashtag"]
            // The hashtag keys the title lookup, the package map and the toggle. Without it the
            // message is dropped, even in debug builds.
            if (hashtag.isNullOrEmpty()) {
                if (isDebugNotificationsEnabled) {
                    showDebugNotification("Отсутствует hashtag в данных")
                }
                return
            }

            // For example, hashtag "player" gives the key "player_title".
            val titleKey = "${hashtag}_title"

            val receivedTopic = data["topic"]
            if (receivedTopic != null && receivedTopic !in appsUpdateTopics) {
                val msg =
                    "Топик $receivedTopic не совпадает с elvovelAppsUpdateNotification, уведомление не показываем."
                if (isDebugNotificationsEnabled) {
                    showDebugNotification(msg)
                } else {
                    return
                }
            }

            // Settings are reloaded for each message before hashtagMap is read.
            PackageConfig.loadSettings(this)
            val targetPackage = PackageConfig.hashtagMap[hashtag]
            var installedVersion: Int? = null
            // An unknown hashtag, or a package that is not installed (its lookup throws), leaves
            // installedVersion null. The version check then passes and the notice is shown.
            if (targetPackage != null) {
                try {
                    installedVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // longVersionCode is cut to Int, keeping its low 32 bits.
                        packageManager.getPackageInfo(
                            targetPackage,
                            0
                        ).longVersionCode.toInt()
                    } else {
                        @Suppress("DEPRECATION")
                        packageManager.getPackageInfo(targetPackage, 0).versionCode
                    }
                } catch (e: Exception) {
                    if (isDebugNotificationsEnabled) {
                        showDebugNotification("Ошибка при получении установленной версии: $e")
                    }
                }
            }

            // For example, installed 42 and remote 42 means there is nothing newer, so the message
            // is suppressed. Installed 41 goes on.
            if (installedVersion != null && maxVersionCodeApps != null && installedVersion >= maxVersionCodeApps) {
                val debugMsg =
                    "installedRaw=$installedVersion ≥ remoteRaw=$maxVersionCodeApps"

                if (isDebugNotificationsEnabled) {
                    showDebugNotification(debugMsg)
                    showNotification(
                        title = "ℹ️ Info",
                        text = debugMsg,
                        imageUrl = null,
                        messageUrl = null,
                        messageUrlGlobal = null,
                        channelId = "apps_update_channel"
                    )
                } else {
                    return
                }
            }

            NotificationToggles.load(this)
            // A hashtag missing from the toggles counts as enabled.
            val isToggleEnabled = NotificationToggles.toggles[hashtag] ?: true
            if (!isToggleEnabled) {
                val msg = "Уведомления для $hashtag отключены"
                if (isDebugNotificationsEnabled) {
                    showDebugNotification(msg)
                } else {
                    return
                }
            }

            // The strings are loaded only while the table is empty.
            if (LocalizedStrings.strings.isEmpty()) {
                LocalizedStrings.load(this)
            }
            val languageCode = getLanguageCode()
            val localizedTitle = LocalizedStrings.get(titleKey, languageCode)
            // Without a localized title the raw hashtag is quoted, e.g. «player».
            val finalTitle = "«${localizedTitle ?: hashtag}»"
            // The body falls back from the message body to the localized text, then to the fixed
            // English text.
            val finalBody = data["body"]
                ?: LocalizedStrings.get("notificationUpdateAvailable", languageCode)
                ?: "Update available!"

            // Both links are passed, and showNotification picks one by channel and region.
            showNotification(
                finalTitle,
                finalBody,
                data["image"],
                data["messageUrl"],
                data["messageUrlGlobal"],
                ("apps_update_channel")
            )

        } catch (e: Exception) {
            // This catches any failure after the debug check. Debug builds get both a diagnostic
            // notice and a generic error notice.
            Log.e("FCM", "Error in onMessageReceived: $e")
            if (isDebugNotificationsEnabled) {
                showDebugNotification("Error in onMessageReceived: $e")
                showNotification(
                    "⚠️ Ошибка FCM",
                    "Ошибка обработки уведомления",
                    null,
                    null,
                    null,
                    ("apps_update_channel")
                )
            }
        } finally {
            // The isHeld check matters because the lock may already have timed out, and releasing
            // a reference-counted lock that is no longer held throws.
            if (wakeLock?.isHeld == true) {
                wakeLock.release()
            }
        }
    }

    override fun onMessageSent(msgId: String) {
        Log.i("FCM", "Message sent: $msgId")
    }

    override fun onNewToken(token: String) {
        // The token is only logged; it is not stored or sent anywhere.
        Log.i("FCM", "New FCM token received")
    }

    override fun onSendError(msgId: String, exception: Exception) {
        Log.e("FCM", "Send error for message: $msgId", exception)
    }

    /**
     * Below Android O channels do not exist, so nothing is done. An existing channel is left
     * untouched, so IMPORTANCE_HIGH and the name apply only when the channel is first created.
     */
    fun createChannel(channelId: String, channelName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existingChannel = manager.getNotificationChannel(channelId)
            if (existingChannel == null) {
                val channel = NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
                )
                manager.createNotificationChannel(channel)
            }
        }
    }
  

    /**
     * Reads the language saved by the app in its Flutter preferences file and falls back to the
     * system locale. For example, a stored "RU" gives "ru"; with nothing stored and an English
     * locale it gives "en".
     */
    fun getLanguageCode(): String {
        return try {
            val prefs = getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
            val storedLang = prefs.getString("flutter.languageCode", null)

            val raw = storedLang ?: Locale.getDefault().language

            raw.lowercase()
        } catch (e: Exception) {

            Locale.getDefault().language.lowercase()
        }
    }

    /**
     * The channel is created on every call. Its content text is the first 200 characters, while
     * the expanded text carries the whole message, both passed through limitLength.
     */
    fun showDebugNotification(message: String) {
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val debugChannel = NotificationChannel(
                ("apps_debug_channel"),
                "Debug Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            manager.createNotificationChannel(debugChannel)
        }
        val debugNotification =
            NotificationBuilder(this, ("apps_debug_channel")).apply {
                contentTitle = NotificationBuilder.limitLength("🚨 FCM Debug Error")
                contentText = NotificationBuilder.limitLength(
                    message.take(200)
                )

                setStyle(
                    NotificationStyle(0).apply {
                        bigText = NotificationBuilder.limitLength(message)
                    }
                )
                notification.icon = R.drawable.ic_stat_apps

                setFlag(Notification.FLAG_AUTO_CANCEL, true)
            }
        // Masking with 0x7fffffff keeps the id non-negative, e.g. 0x1_8000_0005 becomes 5. Ids are
        // taken from the clock so each debug notice gets its own slot.
        // The tag keeps that slot apart from the notification that often follows in the same ms.
        manager.notify(
            "apps_debug_channel",
            (System.currentTimeMillis() and 0x7fffffff).toInt(),
            debugNotification.build()
        )
    }

    /**
     * Builds and posts one user-facing notice. channelId selects the channel, the icon and the
     * link rule.
     */
    fun showNotification(
        title: String,
        text: String,
        imageUrl: String?,
        messageUrl: String?,
        messageUrlGlobal: String?,
        channelId: String
    ) {
        val manager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Only these two channels are ever created, so callers pass either "elvovel_news_channel" or
        // "apps_update_channel".
        when (channelId) {
            ("elvovel_news_channel") -> createChannel(
                "elvovel_news_channel",
                "News channel"
            )

            else -> createChannel(
                "apps_update_channel",
                "App Update Channel"
            )
        }

        // Update notifications open the global link for the "global" region when one is given
        val finalUrl = when {

            // News notices always use messageUrl. The region only matters for update notices.
            channelId == ("elvovel_news_channel") -> messageUrl

            (WatchChange.newsRegion(this) ?: ("global")) == ("global") -> messageUrlGlobal ?: messageUrl

            else -> messageUrl
        }
        // Only http and https links become a view intent. Any other scheme, or no link, falls back
        // to opening MainActivity.
        var intent: Intent? =
            finalUrl?.takeIf {
                val uri = Uri.parse(it)
                uri.scheme?.lowercase() == "http" || uri.scheme?.lowercase() == "https"
            }?.let {
                Intent(Intent.ACTION_VIEW, Uri.parse(it)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
            }

        if (intent == null) {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // copy.
            intent = Intent(this, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }

        // One value serves as both the PendingIntent request code and the notification id. It comes
        // from the clock but is always above the last one, so two notifications posted in the same
        // ms neither replace each other nor overwrite each other's intent (FLAG_UPDATE_CURRENT),
        // and later work can target this notification by id.
        val requestCode = maxOf(lastId + 1, (System.currentTimeMillis() and 0x7fffffff).toInt()).also { lastId = it }
        // FLAG_IMMUTABLE stops the receiving app from changing the intent, and Android 12 and
        // later require a mutability flag on every PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        var iconToUse = 0
        when {
            channelId == ("elvovel_news_channel") -> {
                iconToUse = R.drawable.ic_stat_news
            }

            else -> {
                iconToUse = R.drawable.ic_stat_apps
            }
        }

        val builder =
            NotificationBuilder(this, channelId).apply {
                // ONLY_ALERT_ONCE keeps a repost under the same id from sounding or vibrating
                // again.
                setFlag(Notification.FLAG_ONLY_ALERT_ONCE, true)
                contentTitle = NotificationBuilder.limitLength(title)
                contentText = NotificationBuilder.limitLength(text)
                notification.icon = iconToUse
                setFlag(Notification.FLAG_AUTO_CANCEL, true)
                contentIntent = pendingIntent
                setStyle(
                    NotificationStyle(0).apply {
                        bigText = NotificationBuilder.limitLength(text)
                    }
                )
                // Before Android O there are no channels, so priority sets how prominently the
                // notice appears; from O on, the channel importance does.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    priority = Notification.PRIORITY_HIGH
                }
            }

        // The notice is posted at once without an image, so it never waits on a download.
        manager.notify(requestCode, builder.build())

        // The task gets the same builder, manager and id, so it can target this exact
        // notification.
        if (!imageUrl.isNullOrBlank()) {
            executor.execute(
                NotificationImageTask(imageUrl, builder, manager, requestCode)
            )
        }
    }


    /**
     * shutdownNow interrupts any running image task and drops queued ones. Any exception from it
     * is ignored.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            executor.shutdownNow()
        } catch (_: Exception) {
        }
    }
}
