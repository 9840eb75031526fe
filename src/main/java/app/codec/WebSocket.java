/*
 * Holds the shared thread factory and initializer for the client's threads, and records the first
 * WebSocketException that any thread reports.
 */
package app.codec;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import websocket.ThreadInitializer;

/**
 * Owner of a websocket client's threads: makes them, and hears when writing fails.
 */
public class WebSocket {
    public static final ThreadFactory threadFactory = Executors.defaultThreadFactory();
    public static final ThreadInitializer threadInitializer = new ThreadInitializer();

    /** The first failure reported by the client's threads; null while all is well. */
    public volatile WebSocketException failure;

    public synchronized void reportFailure(WebSocketException error) {
        // Being synchronized around the null check keeps the first failure even when two threads
        // report at once; later reports are dropped.
        if (this.failure == null) {
            this.failure = error;
        }
    }
}
