package device

/**
 * Names the ROM a device runs from its codename and the region of its build: the product name is
 * the codename plus the region's suffix ("marble" + "EU" gives "marble_eea_global"; a China build
 * keeps the bare codename).
 */
object DeviceLocaleResolver {

    // Region letters of the incremental ("...EUXM") to the suffix of the ROM's name
    private val suffixes = mapOf(
        "CN" to "",
        "MI" to "_global",
        "EU" to "_eea_global",
        "RU" to "_ru_global",
        "IN" to "_in_global",
        "ID" to "_id_global",
        "TW" to "_tw_global",
        "TR" to "_tr_global",
        "JP" to "_jp_global",
        "KR" to "_kr_global"
    )

    /** A region outside the list is named after its letters. */
    @JvmStatic
    fun resolve(codename: String, region: String, incremental: String): String =
        codename + (suffixes[region] ?: "_${region.lowercase()}_global")
}
