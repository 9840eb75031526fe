/*
 * Reads the user's per-hashtag switches from the Flutter preference store into a map, replacing
 * the previous map on each load; nothing is written back from here.
 */
package settings

import android.content.Context
import org.json.JSONObject

/** The per-hashtag update notification switches the user sets in the Flutter UI. */
object NotificationToggles {

    var toggles: Map<String, Boolean> = mapOf()
        private set

    // The Flutter side saves the switches as one JSON object, hashtag -> bool, through
    // shared_preferences, which keeps its keys in this file with a "flutter." prefix.
    fun load(context: Context) {
        val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val json = prefs.getString("flutter.notificationToggles", null)
        // A missing key gives no switches, and malformed JSON falls back to an empty map.
        toggles = try {
            val obj = JSONObject(json ?: "{}")
            // One value that getBoolean cannot read as a boolean throws inside the try, so the
            // whole map falls back to empty, not just that entry.
            obj.keys().asSequence().associateWith { obj.getBoolean(it) }
        } catch (e: Exception) {
            emptyMap()
        }
    }
}
