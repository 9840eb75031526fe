/*
 * Wraps a WatchStream and a fixed kind code so that a stream state change can be handed off as a
 * Runnable. run() reads and writes the stream's shared state field directly.
 */
package firestore.watch;

/// Runs a stream callback: kind 0 ends the backoff and restarts the stream,
/// any other kind marks an open stream as healthy.
public final class BackoffCallback implements Runnable
{
    public final int kind;
    public final WatchStream stream;

    public BackoffCallback(WatchStream watchStream, int kind)
    {
        this.kind = kind;
        this.stream = watchStream;
    }

    @Override
    public void run()
    {
        switch (kind)
        {
            case 0:
            {
                var stream = this.stream;
                StreamState state = stream.state;
                android.support.v4.media.session.WatchChange.hardAssert("State should still be backoff but was %s",
                        state == StreamState.Backoff, state);
                // The state is reset to Initial before start() is called, so start() does not run
                // while the stream is still in Backoff. The check that follows asserts that the
                // stream then reports itself started.
                stream.state = StreamState.Initial;
                stream.start();
                android.support.v4.media.session.WatchChange.hardAssert("Stream should have started", stream.isStarted());
            }
            break;
            default:
            {
                var stream = this.stream;
                // A stream that is not open keeps its current state; only an open stream is
                // promoted.
                if (stream.isOpen()) stream.state = StreamState.Healthy;
            }
        }
    }
}
