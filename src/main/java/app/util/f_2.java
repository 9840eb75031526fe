package app.util;

/**
 * Formatting constants of Stopwatch.
 */
public final class f_2 {
    /** Significant digits toString prints (its "%.4g"). */
    public static final int a = 4;
}
