package app.codec;

/**
 * Failure of the websocket client: a frame sent in the wrong state, or an I/O error.
 */
public class e_2 extends RuntimeException {
    public e_2(String message) {
        super(message);
    }

    public e_2(String message, Throwable cause) {
        super(message, cause);
    }
}
