// Stands in for the sqflite plugin's database opener.
package sqflite;

import android.database.sqlite.SQLiteDatabase;

public final class DatabaseOpener {
    /** Opens, creating if needed, the database at path; ":memory:" gives one held in memory. */
    public SQLiteDatabase open(String path) {
        return SQLiteDatabase.openOrCreateDatabase(path, null);
    }
}
