// Stands in for a library base class (t3.e_2) holding a bound: its value a and whether it is
// inclusive, b.
package t3;

public class e_2 {
    public final int a;
    public final boolean b;

    public e_2(int a, boolean b) {
        this.a = a;
        this.b = b;
    }
}
