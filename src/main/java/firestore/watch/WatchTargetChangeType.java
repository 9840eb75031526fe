/*
 * Five target change kinds, NoChange through Reset, in fixed declaration order.
 */
package firestore.watch;

public enum WatchTargetChangeType
{
    NoChange,

    Added,

    Removed,

    Current,

    Reset
}
