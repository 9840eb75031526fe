/*
 * Declares one shared WHITESPACE instance, passing its name string to NamedMatcher, and adds no
 * matching logic of its own.
 */
package app.util;

import matcher.NamedMatcher;

public final class WhitespaceMatcher extends NamedMatcher {
    static {
        // result is unused
        Integer.numberOfLeadingZeros(31);
    }

    /**
     * Shared across callers, since no other instance is created here.
     */
    public static final WhitespaceMatcher WHITESPACE = new WhitespaceMatcher("CharMatcher.whitespace()");

    public WhitespaceMatcher(String str) {
        super(str);
    }
}
