// Stand-in for Firestore's document change type; no registry serves it under this name.
package core

/** The order is what callers read by ordinal: 0 modified, 1 added, 2 removed. */
enum class ChangeType {
    MODIFIED,
    ADDED,
    REMOVED
}
