package app.channel;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

public final class TaskResultListener implements com.google.android.gms.tasks.OnFailureListener, com.google.android.gms.tasks.OnCompleteListener {
    public final results.MethodChannelResult resultSink;

    public TaskResultListener(results.MethodChannelResult methodChannelResult) {
        this.resultSink = methodChannelResult;
    }

    // the first argument is not used
    public TaskResultListener(v8.d_2 owner, results.MethodChannelResult methodChannelResult) {
        this.resultSink = methodChannelResult;
    }

    @Override
    public final void onFailure(Exception exc) {
        String message = exc.getMessage();
        this.resultSink.error("CHECK_FAILED", message, null);
    }

    @Override
    public final void onComplete(Task task) {
        String str;
        // When task.isSuccessful() is true, task.getResult() goes to success unchanged.
        if (task.isSuccessful()) {
            this.resultSink.success(task.getResult());
            return;
        }
        Throwable exception = task.getException();
        if (exception != null) {
            str = exception.getMessage();
        } else {
            str = null;
        }
        String message = str;
        // The details map always has code and message; message falls back to fixed text when
        // exception is null, while the top-level message is then null.
        HashMap hashMap = new HashMap();
        hashMap.put("code", "unknown");
        if (exception != null) {
            hashMap.put("message", exception.getMessage());
        } else {
            hashMap.put("message", "An unknown error has occurred.");
        }
        this.resultSink.error("firebase_messaging", message, hashMap);
    }
}
