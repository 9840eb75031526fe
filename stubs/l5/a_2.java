// Stands in for the sqflite plugin's database opener (l5.a_2).
package l5;

import android.database.sqlite.SQLiteDatabase;

public final class a_2 {
    /** Opens, creating if needed, the database at path; ":memory:" gives one held in memory. */
    public SQLiteDatabase a(String path) {
        return SQLiteDatabase.openOrCreateDatabase(path, null);
    }
}
