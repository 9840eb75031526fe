/*
 * Holds one process-wide listener list. The CopyOnWriteArrayList lets callers iterate over a
 * snapshot while listeners are added or removed.
 */
package firestore.watch;

import java.util.concurrent.CopyOnWriteArrayList;

/// Shared registry of listeners.
public final class ListenerRegistry
{
    public static final ListenerRegistry instance = new ListenerRegistry();

    /// The registered listeners.
    public final CopyOnWriteArrayList listeners;

    public ListenerRegistry()
    {
        this.listeners = new CopyOnWriteArrayList<>();
    }
}
