/*
 * Collects byte chunks: accept reports whether a chunk was taken, and toResult builds a
 * TextMessage from them.
 */
package app.codec;

import websocket.TextMessage;

public interface ByteSink {
    boolean accept(byte[] bytes);

    TextMessage toResult();
}
