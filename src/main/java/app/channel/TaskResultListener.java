package app.channel;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public final class TaskResultListener implements d4.e_2, d4.d_2 {
    public final j8.i_2 resultSink;

    public TaskResultListener(j8.i_2 methodChannelResult) {
        this.resultSink = methodChannelResult;
    }

    // the first argument is not used
    public TaskResultListener(v8.d_2 owner, j8.i_2 methodChannelResult) {
        this.resultSink = methodChannelResult;
    }

    @Override
    public final void d(Exception exc) {
        String message = exc.getMessage();
        this.resultSink.b("CHECK_FAILED", message, null);
    }

    @Override
    public final void onComplete(Task task) {
        String str;
        // When task.m() is true, task.i() goes to success unchanged.
        if (task.m()) {
            this.resultSink.success(task.i());
            return;
        }
        Throwable h = task.h();
        if (h != null) {
            str = h.getMessage();
        } else {
            str = null;
        }
        String message = str;
        // The details map always has code and message; message falls back to fixed text when h is
        // null, while the top-level message is then null.
        HashMap hashMap = new HashMap();
        hashMap.put("code", "unknown");
        if (h != null) {
            hashMap.put("message", h.getMessage());
        } else {
            hashMap.put("message", "An unknown error has occurred.");
        }
        this.resultSink.b("firebase_messaging", message, hashMap);
    }
}
