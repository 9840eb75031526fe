/*
 * Reads and writes the rom_updates preferences shared with the background ROM check, and cancels
 * that check's unique work when it is switched off. It holds no state; every call opens the
 * preferences from the context it is given.
 */
package hyper

import android.content.Context
import androidx.work.WorkManager

/** What the hyper_api channel reads and sets in the "rom_updates" preferences the ROM check uses. */
class HyperStore {

    private fun prefs(context: Context) = context.getSharedPreferences("rom_updates", Context.MODE_PRIVATE)

    /** The version RomUpdateWorker saved when it last found an update, or null. */
    fun lastKnownVersion(context: Context): String? = prefs(context).getString("last_known_version", null)

    /** Read by MainActivity at start; unset counts as on, as there. */
    fun isBackgroundCheckEnabled(context: Context): Boolean =
        prefs(context).getBoolean("background_check_enabled", true)

    fun setBackgroundCheckEnabled(context: Context, enabled: Boolean) {
        // apply saves asynchronously, and the cancel below does not wait for it.
        prefs(context).edit().putBoolean("background_check_enabled", enabled).apply()
        // Off also stops the check MainActivity already enqueued; on leaves scheduling to the next start.
        if (!enabled) WorkManager.getInstance(context).cancelUniqueWork("rom_update_check")
    }
}
