// Stands in for an androidx class of merged runnables (androidx.lifecycle.o_2). Kind 27, the only
// kind made here, is the websocket writer thread's loop.
package androidx.lifecycle;

import app.codec.WebSocketWriter;
import app.codec.e_2;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class o_2 implements Runnable {
    private final Object target;

    public o_2(int kind, Object target) {
        this.target = target;
    }

    /** Takes queued frames from the writer's q and writes each whole to its channel. */
    @Override
    public void run() {
        WebSocketWriter writer = (WebSocketWriter) target;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                ByteBuffer frame = (ByteBuffer) writer.q.take();
                while (frame.hasRemaining()) {
                    writer.channel.write(frame);
                }
            }
        } catch (IOException e) {
            writer.owner.a(new e_2("IO Exception", e));
        } catch (InterruptedException e) {
            // the owner stops the writer by interrupting its thread
        }
    }
}
