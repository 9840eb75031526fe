package app.dispatch

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import http2.Connection
import java.io.File
import java.io.IOException
import okhttp3.internal.http2.ErrorCode
import shareplugin.Share
import sqflite.DatabaseOpener
import sqlite.DbRefHolder
import u1.m_2

/**
 * Zero-argument callback whose body is chosen by [kind] and applied to [target].
 */
class TaskDispatcher(
    @JvmField val kind: Int,
    @JvmField val target: Any?
) : () -> Any? {

    /**
     * Each kind expects its own target type. A mismatched target throws ClassCastException.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            val config = target as DatabaseConfig
            val name = config.name
            val helper: SQLiteOpenHelper
            // The database goes into the no-backup directory only when a name is set and
            // useNoBackupDirectory is true. Otherwise the name is passed through as given.
            if (name != null && config.useNoBackupDirectory) {
                // Keep the database file in the no-backup directory
                val file = File(config.context.noBackupFilesDir, name)
                helper = OpenHelper(config.context, file.absolutePath, DbRefHolder(10), config.callback, config.allowDataLossOnRecovery)
            } else {
                helper = OpenHelper(config.context, config.name, DbRefHolder(10), config.callback, config.allowDataLossOnRecovery)
            }
            // Set on the helper before it is returned, so the setting applies when the database is
            // first opened.
            helper.setWriteAheadLoggingEnabled(config.writeAheadLoggingEnabled)
            helper
        }
        1 -> target as List<*>?
        2 -> {
            val state = (target as t0.f_2).a
            !state.k() || state.m()
        }
        3 -> {
            c2.d_2.a(target as m_2)
            Unit
        }
        4 -> {
            val share = target as Share
            val activity = share.activity as Activity?
            (activity ?: share.context as Context).packageName + ".flutter.share_provider"
        }
        5 -> (target as DatabaseOpener).open(":memory:")
        else -> {
            val connection = target as Connection
            try {
                connection.writer.ping(2, 0, false)
            } catch (e: IOException) {
                val errorCode = ErrorCode.PROTOCOL_ERROR
                connection.close(errorCode, errorCode, e)
            }
            Unit
        }
    }
}
