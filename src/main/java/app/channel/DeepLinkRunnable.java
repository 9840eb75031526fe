/*
 * Sends the same ROM deep link to the activity's Flutter side each time it runs; kind changes only
 * the log line, with 0 logging the new-intent path and any other value the create path.
 */
package app.channel;

import android.util.Log;

import com.elvovel.pro.MainActivity;

public final class DeepLinkRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public DeepLinkRunnable(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        // Both branches make the identical sendDeepLinkToFlutter call, so a new kind needs no
        // extra handling unless it should log differently.
        switch (i) {
            case 0: {
                mainActivity.sendDeepLinkToFlutter("demoapp://roms");
                Log.i("DEMOAPP", "🔔 [Notification] ROM deeplink sent from onNewIntent");
                return;
            }
            default: {
                mainActivity.sendDeepLinkToFlutter("demoapp://roms");
                Log.i("DEMOAPP", "🔔 [Notification] ROM deeplink sent from onCreate");
                return;
            }
        }
    }
}
