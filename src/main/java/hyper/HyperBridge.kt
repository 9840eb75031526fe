/*
 * Collects device facts for the ROM calls. deviceInfo maps the device codename through
 * RomApiClient's aliases, reads the region from the incremental build string and builds the ROM
 * name. The other methods turn that info, or a network result, into plain maps for the channel.
 * checkForUpdate blocks on the network and mirrorSpeed suspends on it.
 */
package hyper

import android.content.Context
import android.os.Build
import app.cdn.DeviceInfo
import app.cdn.RomApiClient
import app.permission.UpdateCheckCoroutine
import device.DeviceLocaleResolver

/** The device side of the hyper_api channel's ROM calls. */
class HyperBridge(val context: Context) {

    /** Built as RomUpdateWorker builds it, so Dart sees what the background check sends. */
    fun deviceInfo(): DeviceInfo {
        val incremental = Build.VERSION.INCREMENTAL
        val codename = RomApiClient.codenameAliases[Build.DEVICE] ?: Build.DEVICE
        // The region is the two capitals just before a trailing XM, so an incremental ending in
        // EUXM gives EU; when nothing matches it is CN.
        val region = Regex("([A-Z]{2})XM$").find(incremental)?.groupValues?.get(1) ?: "CN"
        val romName = DeviceLocaleResolver.resolve(codename, region, incremental)
        return DeviceInfo(codename, romName, incremental, Build.VERSION.RELEASE, region)
    }

    /**
     * romName comes from the info's product field; device and model are read from Build directly.
     */
    fun deviceInfoMap(): Map<String, Any?> = deviceInfo().let {
        mapOf(
            "codename" to it.codename,
            "romName" to it.product,
            "incremental" to it.incremental,
            "release" to it.release,
            "region" to it.region,
            "device" to Build.DEVICE,
            "model" to Build.MODEL
        )
    }

    /** The background check's own request; blocks on the network, so call it off the main thread. */
    fun checkForUpdate(): Map<String, Any?> = RomApiClient(context).checkForUpdate(deviceInfo()).let {
        mapOf(
            "name" to it.name,
            "downloadUrl" to it.downloadUrl,
            "updateAvailable" to it.updateAvailable,
            "fileSize" to it.fileSize,
            "androidVersion" to it.androidVersion,
            "changelog" to it.changelog,
            "currentVersion" to it.currentVersion,
            "latestVersion" to it.latestVersion,
            "isSuccess" to it.isSuccess
        )
    }

    /** Bytes per second read from [mirror] + [path] (0.0 when unusable); blocks on the network. */
    suspend fun mirrorSpeed(mirror: String, path: String): Double =
        UpdateCheckCoroutine(mirror, path, 6).invoke(null) as Double
}
