/*
 * Adapts the framework SQLiteOpenHelper to a SupportSQLiteOpenHelper.Callback: every lifecycle
 * hook, and corruption handling too, wraps the raw database and passes it on. wrap reuses the
 * wrapper held in dbRef while it still delegates to the same SQLiteDatabase, so the configure,
 * create, upgrade and open steps of one opening share a single wrapper. getWritableDatabase adds
 * one retry, after deleting the file, when data loss is allowed.
 */
package app.dispatch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

import sqlite.DbRefHolder;

/**
 * Framework open helper that hands every open step to the schema callback, with the database
 * wrapped once and kept in dbRef so all steps see the same wrapper.
 */
public final class OpenHelper extends SQLiteOpenHelper {
    private final Context context;
    private final DbRefHolder dbRef;
    private final SupportSQLiteOpenHelper.Callback callback;
    private final boolean allowDataLossOnRecovery;

    public OpenHelper(Context context, String name, DbRefHolder dbRef, SupportSQLiteOpenHelper.Callback callback,
            boolean allowDataLossOnRecovery) {
        // The corruption handler is a lambda over the constructor parameters because it must be
        // passed to super before any field is assigned.
        super(context, name, null, callback.version, db -> callback.onCorruption(wrap(dbRef, db)));
        this.context = context;
        this.dbRef = dbRef;
        this.callback = callback;
        this.allowDataLossOnRecovery = allowDataLossOnRecovery;
    }

    // FrameworkSQLiteDatabase is internal to androidx.sqlite's Kotlin API, so the wrapping is done
    // from Java.
    static FrameworkSQLiteDatabase wrap(DbRefHolder dbRef, SQLiteDatabase db) {
        FrameworkSQLiteDatabase held = (FrameworkSQLiteDatabase) dbRef.db;
        // The held wrapper is replaced when the framework passes a different SQLiteDatabase
        // object, so steps never see a wrapper around another connection.
        if (held == null || !held.isDelegate(db)) {
            held = new FrameworkSQLiteDatabase(db);
            dbRef.db = held;
        }
        return held;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        callback.onConfigure(wrap(dbRef, db));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        callback.onCreate(wrap(dbRef, db));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callback.onUpgrade(wrap(dbRef, db), oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        callback.onDowngrade(wrap(dbRef, db), oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        callback.onOpen(wrap(dbRef, db));
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (SQLiteException e) {
            // With data loss allowed, a file that cannot be opened is deleted and made anew.
            String name = getDatabaseName();
            // A null name means an in-memory database, which has no file to delete, so the error
            // is rethrown.
            if (!allowDataLossOnRecovery || name == null) {
                throw e;
            }
            context.deleteDatabase(name);
            // A second failure is not caught and reaches the caller.
            return super.getWritableDatabase();
        }
    }
}
