/*
 * Device identity for an update check; incremental is compared with the server's latest version.
 */
package app.cdn

data class DeviceInfo(
    val codename: String,
    val product: String,
    val incremental: String,
    val release: String,
    val region: String
)
