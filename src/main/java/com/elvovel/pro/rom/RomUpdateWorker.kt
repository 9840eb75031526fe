/*
 * Checks in the background whether a newer ROM build exists for this device and, when one does,
 * records its version and posts a notification. doWork runs on the IO dispatcher and does four
 * things in order: it ensures the notification channel exists, builds a DeviceInfo from Build
 * fields, asks RomApiClient for the latest version, and on a hit writes "last_known_version" to
 * the "rom_updates" preferences before calling showUpdateNotification. The notification text comes
 * from LocalizedStrings, in the language code stored in the Flutter preferences. startAutoDownload
 * enqueues a Wi-Fi-only DownloadManager download and records it in the same preferences.
 */
package com.elvovel.pro.rom

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.cdn.DeviceInfo
import app.cdn.RomApiClient
import app.cdn.RomVersionInfo
import com.elvovel.pro.MainActivity
import com.elvovel.pro.R
import device.DeviceLocaleResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import localization.LocalizedStrings
import notifications.NotificationBuilder
import java.util.Locale

class RomUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val romClient = RomApiClient(context)
    private val notifier = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Holds last_known_version from doWork and the auto-download bookkeeping from
     * startAutoDownload, including the version used to refuse a repeat enqueue.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("rom_updates", Context.MODE_PRIVATE)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d("ROM_UPDATE_WORKER", "Starting worker")
            createNotificationChannel()
            val deviceInfo = buildRomInfo()
            Log.d("ROM_UPDATE_WORKER", "Device: ${deviceInfo.codename}")

            // Failure ends this run without a retry, unlike the retry returned for exceptions
            // below.
            if (deviceInfo.codename == "Unknown") {
                Log.w("ROM_UPDATE_WORKER", "Unknown device, aborting")
                return@withContext Result.failure()
            }

            val result = romClient.checkForUpdate(deviceInfo)
            Log.d("ROM_UPDATE_WORKER", "hasUpdate=${result.updateAvailable}")

            // A reported update with a null latestVersion is treated the same as no update, so
            // nothing is saved or shown.
            if (result.updateAvailable && result.latestVersion != null) {
                prefs.edit().putString("last_known_version", result.latestVersion).apply()
                showUpdateNotification(result, isDownloading = false)
                Log.d("ROM_UPDATE_WORKER", "Version saved for Dart: ${result.latestVersion}")
            } else {
                Log.d("ROM_UPDATE_WORKER", "No update")
            }

            Result.success()
        } catch (e: Exception) {
            Log.e("ROM_UPDATE_WORKER", "Failed: ${e.message}", e)
            // Any exception, including network errors from checkForUpdate, asks WorkManager to run
            // the work again under its backoff policy.
            Result.retry()
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26. Re-creating an existing channel on each
        // run does not reset an importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "rom_updates_channel",
                "ROM Updates",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Уведомления о доступных обновлениях ROM"
                enableVibration(true)
                enableLights(true)
                lightColor = Color.BLUE
            }
            val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    private fun buildRomInfo(): DeviceInfo {
        val device = Build.DEVICE
        val incremental = Build.VERSION.INCREMENTAL
        val release = Build.VERSION.RELEASE
        // The alias map replaces Build.DEVICE when it has an entry. Otherwise the raw device name
        // is used as the codename.
        val codename = RomApiClient.codenameAliases[device] ?: device

        // Two-letter region from the "..XXXM" suffix of the incremental version, CN if absent
        val region = Regex("([A-Z]{2})XM$").find(incremental)?.groupValues?.get(1) ?: "CN"
        // For incremental V14.0.5.0.TMCEUXM the regex yields EU. A version with no XM suffix gets
        // the CN default.
        val romName = DeviceLocaleResolver.resolve(codename, region, incremental)
        return DeviceInfo(codename, romName, incremental, release, region)
    }

    private fun showUpdateNotification(result: RomVersionInfo, isDownloading: Boolean) {
        val context = applicationContext

        // The shared string table is loaded only while it is still empty, so repeated runs in one
        // process reuse it.
        if (LocalizedStrings.strings.isEmpty()) {
            LocalizedStrings.load(context)
        }

        // The Flutter-stored language code wins over the system locale. It is lowercased so that
        // "EN" still matches "en". Any error while reading the preferences falls back to the
        // system language.
        val lang = try {
            val flutterPrefs = context.getSharedPreferences(
                "FlutterSharedPreferences",
                Context.MODE_PRIVATE
            )
            val raw = flutterPrefs.getString("flutter.languageCode", null)
                ?: Locale.getDefault().language
            raw.lowercase()
        } catch (e: Exception) {
            Locale.getDefault().language.lowercase()
        }

        // When LocalizedStrings has no entry for the key, a built-in title is used: English only
        // for "en", Russian for every other language.
        val title = LocalizedStrings.get(
            if (isDownloading) "romUpdateDownloading" else "romUpdateAvailable",
            lang
        ) ?: when {
            isDownloading && lang == "en" -> "ROM update available - check Downloads!"
            isDownloading -> "Доступно обновление ROM - проверьте загрузки!"
            lang == "en" -> "ROM update available"
            else -> "Доступно обновление ROM"
        }

        // doWork only calls this with a non-null latestVersion, which replaces the {version}
        // placeholder.
        val versionText = "Версия {version}".replace("{version}", result.latestVersion)

        // NEW_TASK is required to start an activity from the application context. CLEAR_TOP brings
        // an existing MainActivity forward instead of stacking another one. The open_rom_section
        // extra is set for MainActivity to read.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_rom_section", true)
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are refreshed. FLAG_IMMUTABLE is mandatory from API 31.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationBuilder(context, "rom_updates_channel").apply {
            notification.icon = R.drawable.ic_stat_rom
            contentTitle = NotificationBuilder.limitLength(title)
            contentText = NotificationBuilder.limitLength(versionText)
            contentIntent = pendingIntent
            priority = Notification.PRIORITY_DEFAULT
            setFlag(Notification.FLAG_AUTO_CANCEL, true)
        }.build()

        // The fixed id 1001 with a null tag makes each new update notification replace the
        // previous one instead of adding another.
        notifier.notify(null, 1001, notification)
    }

    /**
     * Returns a map with the keys success, alreadyDownloading, downloadId (-1 when nothing was
     * enqueued) and message.
     */
    private fun startAutoDownload(url: String, fileName: String, version: String): Map<String, Any> {
        val context = applicationContext
        val noDownloadId = -1L

        // If the version equals the one recorded after an earlier successful enqueue, the method
        // reports alreadyDownloading and does not enqueue again.
        if (prefs.getString("last_auto_downloaded_version", "") == version) {
            return mapOf(
                "success" to false,
                "alreadyDownloading" to true,
                "downloadId" to noDownloadId,
                "message" to "Загрузка для этой версии уже запущена"
            )
        }

        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        // Only an active Wi-Fi network proceeds. No network, or a mobile network, falls through to
        // the Wi-Fi-required result at the end. The request also forbids metered and roaming
        // transfer, so DownloadManager itself will not continue on those networks.
        if (activeNetworkInfo != null && activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI) {
            return try {
                val downloadManager =
                    context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val downloadId = downloadManager.enqueue(
                    DownloadManager.Request(Uri.parse(url))
                        .setTitle("ROM Update Download")
                        .setDescription("Auto-downloading ROM update: $fileName")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        .setAllowedOverMetered(false)
                        .setAllowedOverRoaming(false)
                )
                // This state is written only after enqueue succeeds, so a failed attempt does not
                // block a later one. The per-id keys let the URL and file name be looked up from a
                // download id.
                prefs.edit()
                    .putString("last_auto_downloaded_version", version)
                    .putLong("last_auto_download_id", downloadId)
                    .putString("last_auto_download_url", url)
                    .putString("last_auto_download_fileName", fileName)
                    .putLong("current_download_id", downloadId)
                    .putString("download_${downloadId}_url", url)
                    .putString("download_${downloadId}_fileName", fileName)
                    .apply()
                mapOf(
                    "success" to true,
                    "alreadyDownloading" to false,
                    "downloadId" to downloadId,
                    "message" to "Загрузка запущена"
                )
            } catch (e: Exception) {
                // Errors thrown by the download request or enqueue, such as a malformed URL or an
                // unusable destination, come back as a failure carrying the exception message and
                // id -1.
                mapOf(
                    "success" to false,
                    "alreadyDownloading" to false,
                    "downloadId" to noDownloadId,
                    "message" to "Ошибка запуска загрузки: ${e.message}"
                )
            }
        }

        return mapOf(
            "success" to false,
            "alreadyDownloading" to false,
            "downloadId" to noDownloadId,
            "message" to "Требуется Wi-Fi соединение"
        )
    }
}
