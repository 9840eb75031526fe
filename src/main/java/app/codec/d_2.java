package app.codec;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Owner of a websocket client's threads: makes them, and hears when writing fails.
 */
public class d_2 {
    public static final ThreadFactory n = Executors.defaultThreadFactory();
    public static final k9.c_2 o = new k9.c_2();

    /** The first failure reported by the client's threads; null while all is well. */
    public volatile e_2 failure;

    public synchronized void a(e_2 error) {
        if (this.failure == null) {
            this.failure = error;
        }
    }
}
