/*
 * Adds no behaviour; it passes its int and boolean straight to the superclass constructor.
 */
package app.util;

public final class Bound extends t3.e_2 {
    public Bound(int i, boolean z) {
        super(i, z);
    }
}
