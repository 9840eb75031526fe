/*
 * Hosts the Flutter UI and connects native features to Dart. configureFlutterEngine stores the
 * engine in EngineHolder and registers method and event channels for channel type, deep links, the
 * hyper API, in-app updates, install status, the app list, APK sharing and app events. It also
 * creates the ROM update notification channel and schedules a periodic background ROM check.
 * onCreate makes the system bars transparent edge-to-edge for each API range, and launch or new
 * intents feed deep links and ROM notification taps to Dart. Permission and activity-result
 * callbacks answer the pending Dart results kept in fields, then clear them so each pending result
 * gets at most one reply.
 */
package com.elvovel.pro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.AppearanceController
import android.util.Log
import applist.AppListCallHandler
import channels.EventSinkHandle
import channels.EventStreamChannel
import channels.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import app.channel.AppChannelHandler
import app.channel.DeepLinkRunnable
import app.channel.EventStreamHandler
import host.FlutterHostActivity
import hyper.HyperBridge
import hyper.HyperStore
import hyperapi.HyperApiHandler
import insets.DecorFitting
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerApi35
import insets.InsetsControllerLegacy
import install.InstallStatusHandler
import io.flutter.embedding.engine.FlutterEngine
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import results.MethodChannelResult
import setup.EngineSetup
import share.ShareSetup
import startup.StartupTasks
import text.UpdateStatusCallback
import update.InAppUpdateHandler
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.Constraints
import androidx.work.WorkManager
import com.elvovel.pro.rom.RomUpdateWorker

class MainActivity : FlutterHostActivity() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    /**
     * This is lateinit and is only assigned in configureFlutterEngine, so onActivityResult reading
     * it before the engine is configured throws UninitializedPropertyAccessException.
     */
    lateinit var inAppUpdateHandler: InAppUpdateHandler
    var installStatusHandler: InstallStatusHandler? = null
    var deeplinkSink: EventSinkHandle? = null
    var pendingDeepLink: String? = null
    @JvmField var appListSink: EventSinkHandle? = null
    /**
     * A Dart result that is waiting for the answer to permission request 1337.
     * onRequestPermissionsResult replies to it once and then sets it to null.
     */
    var permissionResultSink: MethodChannelResult? = null

    val appListChannelName = "com.elvovel.pro/app_list"
    val appEventsChannelName = "com.elvovel.pro/app_events"
    val apkShareChannelName = "com.elvovel.pro/apk_share"
    val inAppUpdateChannelName = "com.elvovel.pro/in_app_update"
    val installStatusChannelName = "com.elvovel.pro/install_status"
    val channelTypeChannelName = "elvovel/channel_type"
    val prefsName = "elvovel_prefs"
    val channelTypePrefKey = "channel_type_pref"
    
    // DeepLink канал
    val deeplinkChannelName = "deeplink_channel"
    
    /**
     * An IO-dispatcher scope owned by this activity instance. onDestroy cancels it, and it is
     * never recreated.
     */
    val scope = CoroutineScope(Dispatchers.IO)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor
        // Kept globally so that sendDeepLinkToFlutter can reach this engine's messenger later,
        // outside this method.
        EngineHolder.engine = flutterEngine
        
        if (!EngineHolder.skipEngineSetup) {
            EngineSetup.setUp(flutterEngine)
        }

        // Channel type detection
        MethodChannel(
            messenger.binaryMessenger,
            channelTypeChannelName
        ).setCallHandler(AppChannelHandler(this, 0))
        
        //DeepLink канал
        MethodChannel(
            messenger.binaryMessenger,
            deeplinkChannelName
        ).setCallHandler(AppChannelHandler(this, 1))

        StartupTasks.run(this)
        
        // Notification channels only exist from API 26, so older devices skip this block. Creating
        // a channel whose id already exists does not reset the user's importance setting.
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
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        val hyperApiHandler = HyperApiHandler(22)
        MethodChannel(
            messenger.binaryMessenger,
            "com.elvovel.pro/hyper_api"
        ).setCallHandler(hyperApiHandler)
        // The activity, bridge and store are assigned after the handler is registered, all within
        // this same method call.
        hyperApiHandler.activity = this
        hyperApiHandler.bridge = HyperBridge(this)
        hyperApiHandler.store = HyperStore()

        //Background ROM check setup — только если флаг включён
        val prefs = getSharedPreferences("rom_updates", Context.MODE_PRIVATE)
        // When the preference has never been written, it defaults to true and the check is
        // scheduled.
        val backgroundEnabled = prefs.getBoolean("background_check_enabled", true)
        
        if (backgroundEnabled) {
            try {
                val workManager = WorkManager.getInstance(this)
                val contentTriggers = LinkedHashSet<Constraints.ContentUriTrigger>()
                val networkType = NetworkType.CONNECTED
                // The only requirement is a connected network. The four boolean requirements are
                // off and the content-URI trigger set is empty.
                val constraints = Constraints(
                    networkType,
                    false,
                    false,
                    false,
                    false,
                    -1L,
                    -1L,
                    contentTriggers.toSet()
                )
                // Периодическая проверка раз в 15 минут с гибким окном 5 минут
                val requestBuilder = PeriodicWorkRequest.Builder(RomUpdateWorker::class.java, 15L, TimeUnit.MINUTES, 5L, TimeUnit.MINUTES)
                requestBuilder.setConstraints(constraints)
                val workRequest = requestBuilder.build()
                // KEEP leaves an already enqueued "rom_update_check" work and its timing in place.
                // Reconfiguring the engine therefore does not restart the 15-minute period, and
                // the new request is dropped.
                workManager.enqueueUniquePeriodicWork("rom_update_check", ExistingPeriodicWorkPolicy.KEEP, workRequest)
                Log.i("APP", "Background ROM check enabled")
            } catch (e: Exception) {
                Log.e("APP", "Failed to enable background check: ${e.message}")
            }
        }

        val updateCallback = UpdateStatusCallback(3, this)
        // The update handler is created before the in_app_update channel below is registered.
        // onActivityResult later reads its pendingResult.
        inAppUpdateHandler = InAppUpdateHandler(this, updateCallback)

        installStatusHandler = InstallStatusHandler(this)

        MethodChannel(
            messenger.binaryMessenger,
            inAppUpdateChannelName
        ).setCallHandler(AppChannelHandler(this, 2))

        EventStreamChannel(
            messenger.binaryMessenger,
            installStatusChannelName
        ).setStreamHandler(EventStreamHandler(this, 0))

        val appListChannel = MethodChannel(
            messenger.binaryMessenger,
            appListChannelName
        )
        // The channel is passed to its own call handler, so that handler holds the same channel it
        // serves.
        appListChannel.setCallHandler(AppListCallHandler(10, this, appListChannel))

        MethodChannel(
            messenger.binaryMessenger,
            apkShareChannelName
        ).setCallHandler(AppChannelHandler(this, 3))

        // The constructed object is not kept, so only its constructor's effects remain.
        ShareSetup(this)
        
        // App Events Channel
        EventStreamChannel(
            messenger.binaryMessenger,
            appEventsChannelName
        ).setStreamHandler(EventStreamHandler(this, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This read happens on every result, not only for code 1276. It therefore needs
        // configureFlutterEngine to have run first.
        val updateHandler = inAppUpdateHandler
        // Результат потока in-app обновления
        if (requestCode == 1276) {
            // Any result code other than RESULT_OK goes back to Dart as UPDATE_CANCELLED with the
            // code in the message.
            if (resultCode == RESULT_OK) {
                updateHandler.pendingResult?.success(null)
            } else {
                updateHandler.pendingResult?.error(
                    "UPDATE_CANCELLED",
                    "Result code: $resultCode",
                    null
                )
            }
            // Clearing the result means a later result with the same code finds null and sends
            // nothing, so Dart gets a single reply per update flow.
            updateHandler.pendingResult = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Устанавливаем edge-to-edge
        val activityWindow = window
        val sdkInt = Build.VERSION.SDK_INT
        // Each Android version range uses its own way of drawing behind the bars. The DecorFitting
        // helpers handle API 35 and newer and API 30 to 34, and older versions set view flags
        // directly.
        if (sdkInt >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            DecorFitting.applyApi35(activityWindow)
        } else if (sdkInt >= Build.VERSION_CODES.R) {
            DecorFitting.applyApi30(activityWindow)
        } else {
            // Раскладка под системные панели на старых версиях
            val decorView = activityWindow.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or 0x700
        }
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val controllerWindow = window
        window.decorView
        // The controller class is picked by the same kind of API-level cascade, with an extra
        // branch for API 26 to 29. All four branches then get false for both bar appearances.
        val statusController: AppearanceController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsControllerApi35(controllerWindow)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            InsetsControllerApi30(controllerWindow)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            InsetsControllerApi26(controllerWindow)
        } else {
            InsetsControllerLegacy(controllerWindow)
        }
        statusController.setLightStatusBars(false)
        statusController.setLightNavigationBars(false)

        if (sdkInt >= Build.VERSION_CODES.Q) {
            // From API 29 this stops the system from drawing its own contrast scrim behind the
            // transparent navigation bar.
            window.isNavigationBarContrastEnforced = false
        }
        
        // Обработка deeplink при холодном запуске
        handleIntent(intent)
        
        // Обработка уведомления об обновлении ROM
        if (intent.getBooleanExtra("open_rom_section", false)) {
            Log.i("APP", "🔔 [Notification] ROM section intent received in onCreate")
            // On a cold start, mode 1 of DeepLinkRunnable runs on the main looper after 1000 ms. A
            // warm start in onNewIntent uses mode 0 after 500 ms.
            Handler(Looper.getMainLooper()).postDelayed(DeepLinkRunnable(this, 1), 1000L)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Обработка deeplink при горячем запуске
        handleIntent(intent)
        
        // Обработка уведомления об обновлении ROM
        if (intent.getBooleanExtra("open_rom_section", false)) {
            Log.i("APP", "🔔 [Notification] ROM section intent received in onNewIntent")
            Handler(Looper.getMainLooper()).postDelayed(DeepLinkRunnable(this, 0), 500L)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: kotlin.Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1337) {
            // An empty grantResults array (the request was interrupted or cancelled) is not granted.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            Log.d("AppListPermission", "🎯 Permissions result: $granted")
            try {
                // If this result was already answered elsewhere, the second reply throws
                // IllegalStateException. It is caught and logged so the activity keeps running.
                permissionResultSink?.success(granted)
            } catch (e: IllegalStateException) {
                Log.e("AppListPermission", "⚠️ Reply already submitted in callback: ${e.message}")
            }
            permissionResultSink = null
        }
    }
    
    /**
     * 🔗 DEEP LINK HANDLER
     *
     * Берёт data URI из intent и отдаёт во Flutter через MethodChannel.
     * Первую полученную ссылку сохраняет в pendingDeepLink.
     *
     * Принимаются только ссылки из белого списка.
     */
    fun handleIntent(intent: Intent?) {
        // Intents without a data URI, or a null intent, are ignored silently.
        val uri = intent?.data ?: return
        val link = uri.toString()

        Log.i("DEEPLINK", "🌐 DeepLink получен: $link")

        // Белый лист доменов для безопасности
        if (!link.startsWith("exampleapp://") &&
            !link.startsWith("https://app.example/") &&
            !link.startsWith("http://app.example/")) {
            Log.w("DEEPLINK", "⚠️ Небезопасный deeplink: $link")
            return
        }

        // Сохраняем первую ссылку
        if (pendingDeepLink == null) pendingDeepLink = link

        // Пытаемся отправить в Flutter через MethodChannel
        sendDeepLinkToFlutter(link)
    }
    
    /**
     * Отправляет deeplink в Flutter через MethodChannel.
     */
    fun sendDeepLinkToFlutter(link: String) {
        Log.i("APP", "🌐 [DeepLink] Sending to Flutter: $link")
        
        // The messenger comes from the engine recorded in configureFlutterEngine, not from this
        // activity's current state.
        val binaryMessenger = EngineHolder.engine?.dartExecutor?.binaryMessenger
        
        // With no engine recorded, the link is dropped without a log line. Only pendingDeepLink
        // may still hold it, and only if it was the first accepted link.
        if (binaryMessenger != null) {
            // A new channel object is built on each call under the same name that
            // configureFlutterEngine registered. The null callback means Dart's reply is ignored,
            // so the success log only confirms the send, not delivery.
            MethodChannel(
                binaryMessenger,
                deeplinkChannelName
            ).invokeMethod("onDeepLink", link, null)
            Log.i("APP", "🌐 [DeepLink] Sent successfully: $link")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Cancelling stops any coroutines still running in the IO scope. Clearing the two
            // references stops this destroyed activity from replying through them later.
            scope.cancel()
            deeplinkSink = null
            permissionResultSink = null
        } catch (e: Exception) {
            Log.e("MainActivity", "Error during cleanup", e)
        }
    }
}
