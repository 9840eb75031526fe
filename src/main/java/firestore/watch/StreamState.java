/*
 * Enumerates a watch stream's states; a new WatchStream starts in Initial.
 */
package firestore.watch;

/**
 * The states a {@link WatchStream} passes through: Initial until started, Starting until the
 * connection opens, Open and then Healthy once it has proved itself, Backoff while waiting to
 * restart, Error once it has failed.
 */
public enum StreamState
{
    Initial,

    Starting,

    Open,

    Healthy,

    Error,

    Backoff
}
