/*
 * Holder of the settings one database is opened with. Every field is fixed at construction except
 * writeAheadLoggingEnabled, which starts false and may be set afterwards.
 */
package app.dispatch

import android.content.Context
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * How to open one database: its context, file name (null for an in-memory database), schema
 * callback, whether the file is kept in the no-backup directory, whether data loss is allowed when
 * the file cannot be opened, and write-ahead logging.
 */
class DatabaseConfig(
    @JvmField val context: Context,
    @JvmField val name: String?,
    @JvmField val callback: SupportSQLiteOpenHelper.Callback,
    @JvmField val useNoBackupDirectory: Boolean,
    @JvmField val allowDataLossOnRecovery: Boolean
) {
    @JvmField
    var writeAheadLoggingEnabled: Boolean = false
}
