package app.dispatch

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import app.dispatch.h_2
import app.dispatch.i_2
import java.io.File
import java.io.IOException
import u1.m_2
import va.q_2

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
            val config = target as i_2
            val name = config.b
            val helper: SQLiteOpenHelper
            // The database goes into the no-backup directory only when a name is set and d is
            // true. Otherwise b is passed through as given.
            if (name != null && config.d) {
                // Keep the database file in the no-backup directory
                val file = File(config.a.noBackupFilesDir, name)
                helper = h_2(config.a, file.absolutePath, a6.j_2(10), config.c, config.e)
            } else {
                helper = h_2(config.a, config.b, a6.j_2(10), config.c, config.e)
            }
            // Set on the helper before it is returned, so the setting applies when the database is
            // first opened.
            helper.setWriteAheadLoggingEnabled(config.g)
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
            val share = target as c6.j_2
            val activity = share.c as Activity?
            (activity ?: share.b as Context).packageName + ".flutter.share_provider"
        }
        5 -> (target as l5.a_2).a(":memory:")
        else -> {
            val connection = target as q_2
            try {
                connection.w.v(2, 0, false)
            } catch (e: IOException) {
                val errorCode = va.b_2.PROTOCOL_ERROR
                connection.a(errorCode, errorCode, e)
            }
            Unit
        }
    }
}
