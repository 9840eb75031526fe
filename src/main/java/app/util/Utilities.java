/*
 * Static helpers for the value tree: a plain assertion, and fixed-width hex text of a number's
 * bits.
 */
package app.util;

/**
 * Checks and number texts used by the value tree.
 */
public final class Utilities {
    private Utilities() {
    }

    /**
     * Fails when the condition does not hold.
     */
    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("Assertion failed");
        }
    }

    /**
     * The double's bits as 16 hex digits, so every double has exactly one text.
     */
    public static String doubleToString(double value) {
        String hex = Long.toHexString(Double.doubleToLongBits(value));
        // toHexString drops leading zeros, so the padding restores 16 digits; 1.0 gives
        // 3ff0000000000000.
        return "0000000000000000".substring(hex.length()) + hex;
    }

    /**
     * A long reads as the double it equals, so a number has the same text in either kind.
     */
    public static String longToString(long value) {
        return doubleToString((double) value);
    }
}
