/*
 * Holds a label whose rules depend on kind: kind 1 accepts null and prints the label in angle
 * brackets, while any other kind requires a non-null label and falls back to Object's toString.
 */
package app.util;

import java.util.Objects;

public final class TaggedString {
    public final int kind;
    public final String label;

    public TaggedString(String str, int i) {
        this.kind = i;
        switch (i) {
            case 1:
                this.label = str;
                return;
            default:
                // A null label throws NullPointerException for every kind except 1.
                Objects.requireNonNull(str);
                this.label = str;
                return;
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 1:
                // Example: label "x" prints as "<x>", and a null label prints as "<null>".
                return "<" + this.label + ">";
            default:
                return super.toString();
        }
    }
}
