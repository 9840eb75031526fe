/*
 * Runs on the writer thread until that thread is interrupted. Each pass blocks on the writer's
 * queue, then writes the ByteBuffer until nothing remains, because one channel write may send only
 * part of it. An IOException is reported to the owner and ends the loop.
 */
package app.codec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The websocket writer thread's loop: takes queued frames from the writer's q and writes each
 * whole to its channel. Kind 27 is the only kind made.
 */
public final class WriterLoop implements Runnable {
    private final Object target;

    public WriterLoop(int kind, Object target) {
        this.target = target;
    }

    @Override
    public void run() {
        WebSocketWriter writer = (WebSocketWriter) target;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // take blocks on an empty queue; an interrupt during the wait ends the loop
                // through InterruptedException.
                ByteBuffer frame = (ByteBuffer) writer.q.take();
                while (frame.hasRemaining()) {
                    writer.channel.write(frame);
                }
            }
        } catch (IOException e) {
            writer.owner.reportFailure(new WebSocketException("IO Exception", e));
        } catch (InterruptedException e) {
            // the owner stops the writer by interrupting its thread
        }
    }
}
