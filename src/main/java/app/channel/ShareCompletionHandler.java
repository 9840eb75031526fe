/*
 * Records the outcome of a share and reports it to both the Flutter event stream and the pending
 * method result. A true success increments the stored share count, stamps today's date and the
 * current time, and updates the per-package share times string through ShareLimitUtils. Whether or
 * not it succeeded, the activity's appListSink gets a share_completed event when it is set, and
 * resultSink gets one success map. The return value is always Unit.
 */
package app.channel;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvovel.pro.MainActivity;

import kotlin.collections.MapsKt;
import util.ShareLimitUtils;

import java.util.Map;

public final class ShareCompletionHandler implements kotlin.jvm.functions.Function2 {
    public final MainActivity activity;
    public final String packageName;
    public final results.MethodChannelResult resultSink;

    public ShareCompletionHandler(MainActivity mainActivity, String str, results.MethodChannelResult methodChannelResult) {
        this.activity = mainActivity;
        this.packageName = str;
        this.resultSink = methodChannelResult;
    }

    @Override
    public final Object invoke(Object successArg, Object urlArg) {
        Boolean success = (Boolean) successArg;
        // Unboxing means a null successArg throws NullPointerException before any state changes.
        boolean succeeded = success;
        String url = (String) urlArg;
        MainActivity mainActivity = this.activity;
        String pkg = this.packageName;
        if (succeeded) {
            SharedPreferences preferences = ShareLimitUtils.getPreferences(mainActivity);
            // Example: a stored count of 2 becomes 3, and the log line reads "3/5" for this
            // package.
            int i = preferences.getInt("share_count", 0) + 1;
            long currentTimeMillis = System.currentTimeMillis();
            // Count, reset date and last share time go into one edit, so they are applied
            // together.
            preferences.edit().putInt("share_count", i).putString("last_reset_date", ShareLimitUtils.getTodayDate()).putLong("last_share_time", currentTimeMillis).apply();
            SharedPreferences timesPreferences = ShareLimitUtils.getPreferences(mainActivity);
            String string = timesPreferences.getString("app_share_times", "{}");
            // A stored null is treated as the default "{}" text before it is passed on.
            if (string == null) {
                string = "{}";
            }
            try {
                String updateAppShareTimes = ShareLimitUtils.updateAppShareTimes(currentTimeMillis, string, pkg);
                timesPreferences.edit().putString("app_share_times", updateAppShareTimes).apply();
            } catch (Exception e) {
                Log.e("DailyShareLimit", "Error updating app share time", e);
            }
            Log.i("DailyShareLimit", "Share count incremented: " + i + "/5 for " + pkg);
        }
        // When no event sink is attached the event is skipped, but the method result below is
        // still sent.
        channels.EventSinkHandle eventSink = mainActivity.appListSink;
        if (eventSink != null) {
            eventSink.success(MapsKt.mapOf(new kotlin.Pair("type", "share_completed"), new kotlin.Pair("package", pkg), new kotlin.Pair("success", success), new kotlin.Pair("url", url)));
        }
        kotlin.Pair[] pairs = new kotlin.Pair[3];
        pairs[0] = new kotlin.Pair("success", success);
        pairs[1] = new kotlin.Pair("url", url);
        // limitExceeded is always false on this path, whether or not the share succeeded.
        pairs[2] = new kotlin.Pair("limitExceeded", Boolean.FALSE);
        Map map = MapsKt.mapOf(pairs);
        // The method result is answered exactly once per invoke call, after the event.
        this.resultSink.success(map);
        return kotlin.Unit.INSTANCE;
    }
}
