/*
 * Tests WorkerHandle in its several roles: parsing and printing HTTP status lines, printing a URL
 * from its fields, running posted tasks on a background HandlerThread, and running database
 * transactions through Dart over a MethodChannel. The transaction helper runs runTransaction on
 * its own thread and idles the main looper, because the call to Dart is delivered there; waiting
 * on the main thread would block that delivery. completeTransaction settles the
 * TaskCompletionSource kept in target.
 */
package firestore.watch

import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import app.value.LongValue
import channels.MethodChannel
import com.google.android.gms.tasks.TaskCompletionSource
import database.DbError
import database.MutableEntry
import database.Snapshot
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.Reply
import location.NodePath
import okhttp3.Protocol
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import share.NodeUtilities
import tree.BlankNode
import util.Holder
import worker.WorkerTask
import java.net.ProtocolException
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class WorkerHandleTest {
    @Test
    fun statusLinesParseAndPrint() {
        val line = WorkerHandle.parseStatusLine("HTTP/1.1 404 Not Found")
        // After parsing, holder holds the protocol, port the status code and target the message.
        assertEquals(listOf(Protocol.HTTP_1_1, 404, "Not Found"), listOf(line.holder, line.port, line.target))
        // "ICY" is read as HTTP/1.0. A line with no message still prints the space after the code.
        assertEquals(listOf("HTTP/1.0 200 OK", "HTTP/1.0 200 OK", "HTTP/1.1 204 "),
            listOf("HTTP/1.0 200 OK", "ICY 200 OK", "HTTP/1.1 204").map { WorkerHandle.parseStatusLine(it).toString() })
        // Rejected: an unknown HTTP minor version, a non-digit code, no space after the code, a
        // line cut short, a short ICY code and any other protocol.
        for (bad in listOf("HTTP/1.2 200 OK", "HTTP/1.1 2x0 OK", "HTTP/1.1 200OK", "HTTP/1.1", "ICY 20", "SPDY/3 200"))
            assertThrows(bad, ProtocolException::class.java) { WorkerHandle.parseStatusLine(bad) }

        fun url(scheme: String, host: String, port: Int) =
            WorkerHandle().apply { holder = scheme; target = host; this.port = port }.toString()
        assertEquals("http://localhost", url("http", "localhost", -1))
        assertEquals("http://[::1]:8080", url("http", "::1", 8080))
        assertEquals("HTTP/1.0 500 Oops", WorkerHandle(Protocol.HTTP_1_0, 500, "Oops", 5).toString())
    }

    @Test
    fun workerPoolRunsTasksInOrder() {
        val pool = WorkerHandle(Process.THREAD_PRIORITY_BACKGROUND, 3)
        pool.start()
        val seen = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(3)
        for (i in 0..2) pool.post(WorkerTask {
            seen += "$i ${Thread.currentThread().name} ${Process.getThreadPriority(Process.myTid())}"
            done.countDown()
        })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // Tasks run in the order they were posted, on a thread named "Sqflite" that has the
        // priority given to the constructor.
        assertEquals((0..2).map { "$it Sqflite ${Process.THREAD_PRIORITY_BACKGROUND}" }, seen)
        val thread = pool.holder as HandlerThread
        // quit() ends the HandlerThread kept in holder; the join then shows the thread is gone.
        pool.quit()
        thread.join(5000)
        assertFalse(thread.isAlive)
    }

    private val channel = MethodChannel(FlutterEngine(RuntimeEnvironment.getApplication()).dartExecutor.binaryMessenger,
        "plugins.flutter.io/firebase_database")

    // Runs the transaction at "counter" (holding 4) off the main thread while the main looper runs the call to Dart.
    private fun transact(answer: Reply): Pair<database.TransactionOutcome, Holder> {
        val calls = mutableListOf<Any?>()
        // The handler records the method, the arguments and whether it ran on the main looper,
        // then returns the given reply.
        channel.messenger.setDartHandler(channel.name) { call ->
            calls.addAll(listOf(call.method, call.arguments, Looper.myLooper() == Looper.getMainLooper()))
            answer
        }
        val holder = Holder(NodeUtilities.fromObject(mapOf("counter" to 4), BlankNode))
        val run = FutureTask { WorkerHandle(channel, 7).runTransaction(MutableEntry(holder, NodePath("counter"))) }
        Thread(run).start()
        while (!run.isDone) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // transactionKey 7 is the number given to the WorkerHandle constructor, and the stored 4
        // arrives as the Long 4L.
        val args = mapOf("snapshot" to mapOf("key" to "counter", "value" to 4L), "transactionKey" to 7)
        assertEquals(listOf("FirebaseDatabase#callTransactionHandler", args, true), calls)
        return run.get() to holder
    }

    @Test
    fun transactionsGoThroughDart() {
        // A success with aborted and exception both false commits. The node becomes 5 and the tree
        // in the holder is updated to 5L.
        val (done, holder) = transact(Reply.Success(mapOf("aborted" to false, "exception" to false, "value" to 5)))
        assertTrue(done.committed)
        assertEquals(LongValue(5, null), done.node)
        assertEquals(mapOf("counter" to 5L), holder.value.getValue())
        // An abort, an error reply and a success without the two flags each leave the transaction
        // uncommitted and the counter at 4.
        for (answer in listOf(Reply.Success(mapOf("aborted" to true, "exception" to false)),
                Reply.Error("boom", "failed", null), Reply.Success(mapOf("value" to 5)))) {
            val (outcome, unchanged) = transact(answer)
            assertFalse(outcome.committed)
            assertEquals(mapOf("counter" to 4L), unchanged.value.getValue())
        }

        val ok = WorkerHandle(channel, 1)
        // With no error, the task completes with a map of key, value and committed.
        ok.completeTransaction(null, true, Snapshot("counter", LongValue(5, null)))
        assertEquals(mapOf("key" to "counter", "value" to 5L, "committed" to true),
            (ok.target as TaskCompletionSource<*>).task.result)
        val failed = WorkerHandle(channel, 2)
        // With an error, the task fails and its exception carries the error's message.
        failed.completeTransaction(DbError(-3, "Permission denied"), false, null)
        assertEquals("Permission denied", (failed.target as TaskCompletionSource<*>).task.exception?.message)
        // The operation made by createOperation keeps the handle as its source.
        assertSame(ok, ok.createOperation().source)
    }
}
