/*
 * Holds a public mutable state that callbacks read and set. start moves the state from Initial to
 * Starting. isStarted and isOpen group the states.
 */
package firestore.watch;

/**
 * A watch stream as far as its callbacks see it: its state, which they read and set, and start.
 */
public final class WatchStream
{
    public StreamState state = StreamState.Initial;

    /**
     * Starts the stream from its initial state; it counts as started until it is stopped.
     */
    public void start()
    {
        // Any start made from a state other than Initial throws AssertionError.
        android.support.v4.media.session.WatchChange.hardAssert("Already started", state == StreamState.Initial);
        state = StreamState.Starting;
    }

    /**
     * Starting, in Backoff, or open.
     */
    public boolean isStarted()
    {
        // Only Initial and Error count as not started.
        return state == StreamState.Starting || state == StreamState.Backoff || isOpen();
    }

    /**
     * Open or Healthy: the connection is up.
     */
    public boolean isOpen()
    {
        return state == StreamState.Open || state == StreamState.Healthy;
    }
}
