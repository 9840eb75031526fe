// Stands in for Guava's internal named matcher base of CharMatcher.whitespace(). The subclass adds
// no matching of its own, so the whitespace rule lives here, taken from the served Guava's
// CharMatcher.whitespace(); the label is what toString shows.
package matcher;

import com.google.common.base.CharMatcher;

public class NamedMatcher extends CharMatcher {
    private final String label;

    public NamedMatcher(String label) {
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
