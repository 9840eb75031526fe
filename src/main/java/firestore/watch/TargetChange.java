package firestore.watch;

/**
 * Represents a set of changes to the remote state of a target.
 */
public final class TargetChange
{
    /**
     * The resume token for the target.
     */
    public final com.google.protobuf.ByteString resumeToken;

    /**
     * Whether the target is current.
     */
    public final boolean current;

    /**
     * Keys of the documents added to the target.
     */
    public final collection.SortedKeySet addedKeys;

    /**
     * Keys of the documents removed from the target.
     */
    public final collection.SortedKeySet removedKeys;

    /**
     * Keys of the documents modified in the target.
     */
    public final collection.SortedKeySet modifiedKeys;

    /**
     * Stores every argument as given, with no null checks; equals and hashCode dereference all
     * five fields, so a null field throws there.
     */
    public TargetChange
            (
                    com.google.protobuf.ByteString resumeToken,
                    boolean current,
                    collection.SortedKeySet addedKeys,
                    collection.SortedKeySet removedKeys,
                    collection.SortedKeySet modifiedKeys
            )
    {
        this.resumeToken = resumeToken;
        this.current = current;
        this.addedKeys = addedKeys;
        this.removedKeys = removedKeys;
        this.modifiedKeys = modifiedKeys;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TargetChange that = (TargetChange) o;

        // Two changes are equal only when the flag, the token and all three key sets match.
        return current == that.current
                && resumeToken.equals(that.resumeToken)
                && addedKeys.equals(that.addedKeys)
                && removedKeys.equals(that.removedKeys)
                && modifiedKeys.equals(that.modifiedKeys);
    }

    @Override
    public int hashCode()
    {
        // Combines the fields with multiplier 31; each key set contributes the hash of its entries
        // rather than of the set itself.
        int result = resumeToken.hashCode();
        result = 31 * result + (current ? 1 : 0);
        result = 31 * result + addedKeys.entries.hashCode();
        result = 31 * result + removedKeys.entries.hashCode();
        result = 31 * result + modifiedKeys.entries.hashCode();
        return result;
    }
}
