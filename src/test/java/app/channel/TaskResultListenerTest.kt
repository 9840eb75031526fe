/*
 * Feeds a TaskResultListener the three outcomes it handles and records each reply on a fake
 * result, in order.
 */
package app.channel

import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Test
import results.MethodChannelResult

class TaskResultListenerTest {
    private val replies = mutableListOf<List<Any?>>()
    private val sink = object : MethodChannelResult {
        override fun success(result: Any?) { replies += listOf("success", result) }
        override fun error(code: String, message: String?, details: Any?) { replies += listOf(code, message, details) }
        override fun notImplemented() { replies += listOf("notImplemented") }
    }

    @Test
    fun answersTaskOutcomes() {
        val listener = TaskResultListener(sink)
        // A completed task answers success with its value.
        listener.onComplete(Tasks.forResult("token"))
        // A failed task answers with code firebase_messaging, the exception message, and details
        // that carry code unknown and the same message.
        listener.onComplete(Tasks.forException<String>(IllegalStateException("boom")))
        // A direct failure callback answers CHECK_FAILED with no details.
        listener.onFailure(Exception("denied"))
        assertEquals(listOf(
            listOf("success", "token"),
            listOf("firebase_messaging", "boom", mapOf("code" to "unknown", "message" to "boom")),
            listOf("CHECK_FAILED", "denied", null)), replies)
    }
}
