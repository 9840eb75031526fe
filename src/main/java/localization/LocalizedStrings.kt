/*
 * Reads a bundled JSON resource once into nested maps, language first and then key, and answers
 * every lookup from that snapshot until load runs again. Before load is called, every lookup
 * returns null.
 */
package localization

import android.content.Context
import com.elvovel.pro.R
import org.json.JSONObject

/** Notification texts shipped with the app in res/raw/localized_strings.json, language -> key -> text. */
object LocalizedStrings {

    var strings: Map<String, Map<String, String>> = mapOf()
        private set

    fun load(context: Context) {
        val text = context.resources.openRawResource(R.raw.localized_strings)
            .bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        // A language entry that is not an object throws JSONException, and strings then keeps its
        // previous value.
        strings = json.keys().asSequence().associateWith { lang ->
            val byKey = json.getJSONObject(lang)
            byKey.keys().asSequence().associateWith { byKey.getString(it) }
        }
    }

    /** Null when the language or the key is not in the file; callers pick their own fallback. */
    fun get(key: String, lang: String): String? = strings[lang]?.get(key)
}
