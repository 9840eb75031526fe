package app.dispatch

import android.content.Context
import androidx.sqlite.db.SupportSQLiteOpenHelper

/**
 * How to open one database: [a] context, [b] file name (null for an in-memory database),
 * [c] schema callback, [d] keep the file in the no-backup directory, [e] allow data loss when the
 * file cannot be opened, [g] write-ahead logging.
 */
class i_2(
    @JvmField val a: Context,
    @JvmField val b: String?,
    @JvmField val c: SupportSQLiteOpenHelper.Callback,
    @JvmField val d: Boolean,
    @JvmField val e: Boolean
) {
    @JvmField
    var g: Boolean = false
}
