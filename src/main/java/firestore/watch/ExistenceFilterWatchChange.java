package firestore.watch;

/**
 * A watch change carrying an existence filter for a target.
 */
public final class ExistenceFilterWatchChange extends android.support.v4.media.session.WatchChange
{

    /**
     * The target the filter applies to.
     */
    public final int targetId;

    /**
     * The existence filter for the target.
     */
    public final filter.KeyFilter existenceFilter;

    /**
     * Holds the target id and filter as given, with no checks on either value.
     */
    public ExistenceFilterWatchChange
            (
                    int targetId,
                    filter.KeyFilter existenceFilter
            )
    {
        this.targetId = targetId;
        this.existenceFilter = existenceFilter;
    }

    @Override
    public String toString()
    {
        // The filter prints through its own toString; a null filter prints as "null".
        return "ExistenceFilterWatchChange{"
                + "targetId=" + targetId
                + ", existenceFilter=" + existenceFilter
                + '}';
    }
}
