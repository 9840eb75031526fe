// Stands in for Guava's internal named matcher base (c9.m1) of CharMatcher.whitespace(). The
// subclass adds no matching of its own, so the whitespace rule lives here, taken from the served
// Guava's CharMatcher.whitespace(); the label is what toString shows.
package c9;

import com.google.common.base.CharMatcher;

public class m1 extends CharMatcher {
    private final String label;

    public m1(String label) {
        this.label = label;
    }

    @Override
    public boolean matches(char c) {
        return CharMatcher.whitespace().matches(c);
    }

    @Override
    public String toString() {
        return label;
    }
}
