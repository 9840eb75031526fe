/*
 * Runs TaskDispatcher over each kind it handles and checks what invoke returns or does for each
 * target object, using Robolectric for the kinds that need a database, context or activity.
 */
package app.dispatch

import android.app.Activity
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A one-table schema, so a write succeeds only if onCreate ran when the helper first opened.
     */
    private val schema = object : SupportSQLiteOpenHelper.Callback(1) {
        override fun onCreate(db: SupportSQLiteDatabase) = db.execSQL("CREATE TABLE t (x INTEGER)")
        override fun onUpgrade(db: SupportSQLiteDatabase, old: Int, new: Int) {}
    }

    @Test
    fun kind0OpensTheHelperWhereAndHowConfigured() {
        // Kind 0 opens the configured helper. With the fourth config flag true, the file lives
        // under noBackupFilesDir, and the write-ahead logging setting carries through to the open
        // database.
        val helper = TaskDispatcher(0, DatabaseConfig(context, "kept.db", schema, true, false).apply { writeAheadLoggingEnabled = true }).invoke() as SQLiteOpenHelper
        assertEquals(File(context.noBackupFilesDir, "kept.db").absolutePath, helper.databaseName)
        // The schema callback ran on first open.
        assertTrue(helper.writableDatabase.run { execSQL("INSERT INTO t VALUES (?)", arrayOf<Any>(1)); isWriteAheadLoggingEnabled })
        helper.close()

        // With that flag false, the helper keeps the bare file name.
        assertEquals("plain.db", (TaskDispatcher(0, DatabaseConfig(context, "plain.db", schema, false, false)).invoke() as SQLiteOpenHelper).databaseName)
    }

    @Test
    fun kinds2To5() {
        // Kind 2 reports whether the work's state has finished; having only started gives false.
        val work = t0.f_2().apply { a.started = true }
        assertEquals(false, TaskDispatcher(2, work).invoke())
        work.a.finished = true
        assertEquals(true, TaskDispatcher(2, work).invoke())
        var ran = 0
        // Kind 3 runs the wrapped block exactly once.
        TaskDispatcher(3, u1.m_2 { ran++ }).invoke()
        assertEquals(1, ran)

        // A context whose package name differs from the application's, to show which one the
        // authority is built from.
        val other = object : ContextWrapper(context) { override fun getPackageName() = "other.pkg" }
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // Kind 4 builds the share provider authority from the activity's package when there is an
        // activity, and from the context's package otherwise.
        assertEquals("${context.packageName}.flutter.share_provider", TaskDispatcher(4, shareplugin.Share(other, activity)).invoke())
        assertEquals("other.pkg.flutter.share_provider", TaskDispatcher(4, shareplugin.Share(other, null)).invoke())

        // Kind 5 opens an in-memory SQLite database.
        assertTrue((TaskDispatcher(5, sqflite.DatabaseOpener()).invoke() as SQLiteDatabase).isInMemoryDatabase)
    }

    @Test
    fun kind6PingsAndFailsTheConnectionOnIoError() {
        val out = ByteArrayOutputStream()
        // Kind 6 writes a PING to the connection's stream.
        TaskDispatcher(6, http2.Connection(out)).invoke()
        // 9-byte header of a PING (type 6, no ack flag), then payloads 2 and 0.
        assertEquals(listOf(0, 0, 8, 6, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0), out.toByteArray().map { it.toInt() })

        // A stream that fails on every write, to show how a failed ping is handled.
        val broken = http2.Connection(object : OutputStream() {
            override fun write(b: Int) = throw IOException("reset")
        })
        TaskDispatcher(6, broken).invoke()
        // The write failure closes the connection with PROTOCOL_ERROR and keeps the IOException as
        // its cause.
        assertEquals(okhttp3.internal.http2.ErrorCode.PROTOCOL_ERROR, broken.closeCode)
        assertEquals("reset", broken.closeCause.message)
    }
}
