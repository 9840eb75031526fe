/*
 * Builds masked WebSocket client frames and queues them for a separate writer thread. enqueue is
 * synchronized, so framing, the close checks and the queue add happen as one step per caller. Once
 * closed is set, only a single close frame (opcode 8) may still be queued; anything else throws
 * WebSocketException.
 */
package app.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

import websocket.ThreadInitializer;

public final class WebSocketWriter {
    public WritableByteChannel channel;
    public final WebSocket owner;
    public final LinkedBlockingQueue q;
    public final Random random = new Random();
    public volatile boolean closed = false;
    public boolean closeSent = false;
    /**
     * Created with the instance but not started here; it is named TubeSockWriter-i in the
     * constructor.
     */
    public final Thread writer = WebSocket.threadFactory.newThread(new WriterLoop(27, this));

    public WebSocketWriter(WebSocket owner, int i) {
        ThreadInitializer initializer = WebSocket.threadInitializer;
        String str = "TubeSockWriter-" + i;
        // null check on the shared initializer
        initializer.getClass();
        this.writer.setName(str);
        this.owner = owner;
        this.q = new LinkedBlockingQueue();
    }

    public final ByteBuffer buildFrame(byte b, byte[] payload) {
        int length = payload.length;
        // 2 header bytes and a 4-byte mask, plus 2 or 8 bytes of extended length
        int i = length < 126 ? 6 : length <= 65535 ? 8 : 14;
        ByteBuffer allocate = ByteBuffer.allocate(payload.length + i);
        // Sets the top bit, marking the frame as final, and keeps the opcode in the low bits.
        allocate.put((byte) (b | -128));
        if (length < 126) {
            // The high bit flags the payload as masked, which every frame built here uses.
            allocate.put((byte) (length | 128));
        } else if (length <= 65535) {
            // 0xFE is the mask bit plus 126, meaning a 16-bit length follows.
            allocate.put((byte) -2);
            allocate.putShort((short) length);
        } else {
            // 0xFF is the mask bit plus 127; the 64-bit length is written as a zero int then the
            // real int.
            allocate.put((byte) -1);
            allocate.putInt(0);
            allocate.putInt(length);
        }
        byte[] mask = new byte[4];
        this.random.nextBytes(mask);
        allocate.put(mask);
        int index = 0;
        while (index < payload.length) {
            // Each payload byte is XORed with the mask byte at index mod 4, cycling through the
            // four mask bytes.
            allocate.put((byte) (mask[index % 4] ^ payload[index]));
            index++;
        }
        ((Buffer) allocate).flip();
        return allocate;
    }

    public final synchronized void enqueue(byte b, byte[] payload) {
        ByteBuffer frame = buildFrame(b, payload);
        // The frame is built before this check, so a rejected call still consumes random mask
        // bytes.
        if (this.closed && (this.closeSent || b != 8)) {
            throw new WebSocketException("Shouldn't be sending");
        } else if (b == 8) {
            // The first close frame is recorded so that any later close frame is refused after
            // closing.
            this.closeSent = true;
        }
        this.q.add(frame);
    }
}
