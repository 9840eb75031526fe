/*
 * Unchecked exception carrying a message and, for I/O failures, the underlying cause.
 */
package app.codec;

/**
 * Failure of the websocket client: a frame sent in the wrong state, or an I/O error.
 */
public class WebSocketException extends RuntimeException {
    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
