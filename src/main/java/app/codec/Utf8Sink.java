/*
 * Collects UTF-8 byte chunks into text and builds a TextMessage from the joined string. Each chunk
 * is decoded on its own with the current thread's strict decoder, so a chunk that is not valid
 * UTF-8 by itself is refused and leaves the buffer unchanged.
 */
package app.codec;

import websocket.TextMessage;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;

public final class Utf8Sink implements ByteSink {
    public static final ThreadLocalCodec UTF8_DECODER = new ThreadLocalCodec(0);
    /**
     * Not set in this class; it must be assigned before accept or toResult is called.
     */
    public StringBuilder buffer;

    static {
        new ThreadLocalCodec(1);
    }

    @Override
    public final boolean accept(byte[] bytes) {
        String str = null;
        try {
            ByteBuffer wrap = ByteBuffer.wrap(bytes);
            // A multi-byte character split across two chunks fails here, because each chunk is
            // decoded separately.
            str = ((CharsetDecoder) UTF8_DECODER.get()).decode(wrap).toString();
        } catch (CharacterCodingException e) {
            // invalid UTF-8 is rejected below
        }
        // Returning false tells the caller the chunk was rejected; nothing was appended.
        if (str == null) {
            return false;
        }
        this.buffer.append(str);
        return true;
    }

    @Override
    public final TextMessage toResult() {
        String text = this.buffer.toString();
        TextMessage message = new TextMessage();
        message.text = text;
        return message;
    }
}
