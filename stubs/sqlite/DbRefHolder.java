// Stands in for the SQLite framework helper library's holder of the open database's wrapper. Kind
// 10, the only kind made here, holds that wrapper.
package sqlite;

public final class DbRefHolder {
    /** The held wrapper; null until the database is first opened. */
    public Object db;

    public DbRefHolder(int kind) {
    }
}
