/*
 * Outcome built by checkForUpdate; changelog holds plain nested maps and lists, and downloadUrl is
 * empty when there is no mirror.
 */
package app.cdn

data class RomVersionInfo(
    val name: String,
    val downloadUrl: String,
    val updateAvailable: Boolean,
    val fileSize: String,
    val androidVersion: String,
    val changelog: Map<*, *>,
    val currentVersion: String,
    val latestVersion: String,
    val isSuccess: Boolean,
)
