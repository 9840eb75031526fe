// Stands in for a small holder class of the SQLite framework helper library (a6.j_2). Kind 10,
// the only kind made here, holds the wrapper of the open database.
package a6;

public final class j_2 {
    /** The held wrapper; null until the database is first opened. */
    public Object b;

    public j_2(int kind) {
    }
}
