/*
 * Accumulates a change type per document key for one target, along with a resume token and a
 * current flag. build() then splits the map's keys into added, modified and removed key sets and
 * packages them with the token and flag into a TargetChange. The map keeps only one type per key,
 * so a later change recorded for the same key replaces the earlier one.
 */
package firestore.watch;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects document changes and builds a {@link firestore.watch.TargetChange} from them.
 */
public final class TargetChangeBuilder
{
    // Change type per document key.
    public final HashMap<model.DocKey, core.ChangeType> targetChanges;
    public int targetCount = 0;
    public boolean current = true;
    /**
     * Starts as ByteString.EMPTY so build() never passes a null token, which TargetChange.equals
     * and hashCode dereference.
     */
    public com.google.protobuf.ByteString resumeToken = com.google.protobuf.ByteString.EMPTY;
    public boolean hasPendingChanges = false;

    public TargetChangeBuilder()
    {
        this.targetChanges = new HashMap<>();
    }

    /**
     * Sorts the keys of {@link #targetChanges} by change type into a {@link
     * firestore.watch.TargetChange} object.
     */
    public TargetChange build()
    {
        collection.SortedKeySet addedDocuments = model.DocKey.EMPTY_SET;
        collection.SortedKeySet modifiedDocuments = model.DocKey.EMPTY_SET;
        collection.SortedKeySet removedDocuments = model.DocKey.EMPTY_SET;

        for (Map.Entry<model.DocKey, core.ChangeType> entry : targetChanges.entrySet())
        {
            model.DocKey key = entry.getKey();
            var type = entry.getValue();

            // Dispatch is on ordinal: 0 goes to modified, 1 to added and 2 to removed. Reordering
            // core.ChangeType's constants would file keys into the wrong set.
            switch (type.ordinal())
            {
                case 0 ->
                        modifiedDocuments = modifiedDocuments.insert(key);
                case 1 ->
                        addedDocuments = addedDocuments.insert(key);
                case 2 ->
                        removedDocuments = removedDocuments.insert(key);
                default ->
                {
                    android.support.v4.media.session.WatchChange.fail(
                            "Encountered invalid change type: %s", type);
                    // Throwing here means control never falls out of this branch, even if fail
                    // returns.
                    throw null;
                }
            }
        }

        return new TargetChange
                (
                        this.resumeToken,
                        this.current,
                        addedDocuments,
                        removedDocuments,
                        modifiedDocuments
                );
    }
}
