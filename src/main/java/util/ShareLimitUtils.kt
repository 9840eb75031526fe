/*
 * Helpers for the daily share limit: one private preference file, a yyyy-MM-dd string that tells
 * days apart, and a rewrite of the JSON map from package to last share time. Example:
 * updateAppShareTimes(5, "{}", "p") gives {"p":5}; an existing entry for the package is
 * overwritten, and text that is not a JSON object throws JSONException.
 */
package util

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The preferences where the daily share count and the per-app share times are kept. */
object ShareLimitUtils {
    /**
     * The share count and the share times are both kept in this one file.
     */
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("daily_share_limit", Context.MODE_PRIVATE)

    /** Today as yyyy-MM-dd in the device's time zone. */
    @JvmStatic
    fun getTodayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /** [json] (package -> last share time in ms) with [packageName] set to [time]. */
    @JvmStatic
    fun updateAppShareTimes(time: Long, json: String, packageName: String): String =
        JSONObject(json).put(packageName, time).toString()
}
