/*
 * Shared helpers. hardAssert and fail raise an AssertionError with a formatted message.
 * isValidPriority accepts a blank node, or a leaf whose own priority is blank. newsRegion reads
 * one string from the Flutter shared preferences file. None of the methods keep any state.
 */
package android.support.v4.media.session;

import android.content.Context;

/**
 * Base of the watch changes, with the shared checks they use and the stored news region.
 */
public class WatchChange {
    /**
     * Fails with the formatted message when the condition does not hold.
     */
    public static void hardAssert(String format, boolean condition, Object... args) {
        // The message is formatted only when the check fails, so a passing check never calls
        // String.format.
        if (!condition) {
            throw fail(format, args);
        }
    }

    /**
     * Always throws; declared to return the error so callers may also write "throw fail(...)".
     */
    public static AssertionError fail(String format, Object... args) {
        throw new AssertionError("INTERNAL ASSERTION FAILED: " + String.format(format, args));
    }

    /**
     * Whether the node may serve as a priority: none, or a leaf value without a priority of its own.
     */
    public static boolean isValidPriority(app.value.Node node) {
        // && binds tighter than ||, so a blank node counts by itself, while a leaf counts only
        // when its priority is blank.
        return node instanceof tree.BlankNode
                || node instanceof app.value.LeafNode && ((app.value.LeafNode) node).priority instanceof tree.BlankNode;
    }

    /**
     * The news region the user chose in the app, kept by the Flutter side; "global" when none.
     */
    public static String newsRegion(Context context) {
        String region = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.newsRegion", null);
        return region != null ? region : "global";
    }
}
