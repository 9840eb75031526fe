/*
 * Checks that constructing a TagLogger writes one log line under its tag: at error level with the
 * throwable attached when one is given, otherwise at debug level.
 */
package app.channel

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TagLoggerTest {
    @Test
    fun logsAtErrorWithAThrowableElseAtDebug() {
        val failure = IllegalStateException("x")
        TagLogger("T", "failed", failure)
        TagLogger("T", "fine", null)
        // ShadowLog keeps entries in the order they were written, so the error line must come
        // first.
        assertEquals(
            listOf(Triple(Log.ERROR, "failed", failure), Triple(Log.DEBUG, "fine", null)),
            ShadowLog.getLogsForTag("T").map { Triple(it.type, it.msg, it.throwable) }
        )
    }
}
