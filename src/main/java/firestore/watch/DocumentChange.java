package firestore.watch;

import java.util.List;

/**
 * A change to a document: the targets it was updated in, the targets it was removed from and its new state.
 */
public final class DocumentChange extends android.support.v4.media.session.WatchChange
{
    /**
     * The targets the document was updated in.
     */
    public final List updatedTargetIds;

    /**
     * The targets the document was removed from.
     */
    public final List removedTargetIds;

    /**
     * The key for this document.
     */
    public final model.DocKey key;

    /**
     * Stores the arguments as given; only newDocument may be null, as equals and hashCode
     * dereference the other three fields.
     */
    public DocumentChange
            (
                    java.util.List updatedTargetIds,
                    com.google.protobuf.Internal.IntList removedTargetIds,
                    model.DocKey key,
                    model.StoredDocument newDocument
            )
    {
        this.updatedTargetIds = updatedTargetIds;
        this.removedTargetIds = removedTargetIds;
        this.key = key;
        this.newDocument = newDocument;
    }

    /**
     * The new document, may be {@code null}.
     */
    public final model.StoredDocument newDocument;

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DocumentChange that = (DocumentChange) o;

        model.StoredDocument otherDoc = that.newDocument;

        // All three non-document fields must match; newDocument is compared null-safely, so two
        // changes without a document are equal here.
        return updatedTargetIds.equals(that.updatedTargetIds)
                && removedTargetIds.equals(that.removedTargetIds)
                && key.equals(that.key)
                && (this.newDocument != null
                ? this.newDocument.equals(otherDoc)
                : otherDoc == null);
    }

    @Override
    public int hashCode()
    {
        int result = updatedTargetIds.hashCode();
        result = 31 * result + removedTargetIds.hashCode();
        // Hashes key.path rather than key, so equal keys must have equal paths to stay consistent
        // with equals.
        result = 31 * result + key.path.hashCode();
        // A missing document contributes 0.
        result = 31 * result + (this.newDocument != null ? this.newDocument.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "DocumentChange{"
                + "updatedTargetIds=" + updatedTargetIds
                + ", removedTargetIds=" + removedTargetIds
                + ", key=" + key
                + ", newDocument=" + this.newDocument
                + '}';
    }
}
