/*
 * Checks the small coroutine pieces of the permission store: what each UpdateCheckCoroutine kind
 * decides or edits, how MessageActor fails queued requests when its scope ends, and the DataStore
 * and flag-set helpers.
 */
package app.permission

import app.actor.MessageActor
import app.channel.FlagSetCoroutine
import app.migration.MigrationKeys
import app.prefs.MutablePrefs
import app.prefs.PrefKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric: a coroutine failure loads kotlinx-coroutines-android's Android hooks.
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Prefs that hold "v" under each given key, in insertion order; frozen prefs reject edits.
     */
    private fun prefs(vararg keys: String, frozen: Boolean = false) =
        MutablePrefs(keys.associateTo(LinkedHashMap<PrefKey<*>, Any>()) { PrefKey<String>(it) to "v" }, frozen)

    @Test
    fun updateCheckKinds0_1_8AndRemoveOrClear() = runBlocking<Unit> {
        // Kind 0 holds a read value with version 3 and counts another read as current only when
        // its version is also 3, whatever its value.
        val current = UpdateCheckCoroutine(ReadValue("x", 3), 0)
        assertEquals(true, current(ReadValue("y", 3)))
        assertEquals(false, current(ReadValue("y", 4)))
        // Failures never count as current, however old.
        assertEquals(listOf(false, false), listOf(ReadFailure(Exception(), 1), FinalFailure(Exception())).map { current(it) })

        val stored = prefs("a")
        // Kind 1 is true when the prefs lack at least one listed key: with only "a" stored, {"a"}
        // gives false, {"a","b"} gives true, and an empty set gives false.
        assertEquals(false, UpdateCheckCoroutine(setOf("a"), 1)(stored))
        assertEquals(true, UpdateCheckCoroutine(setOf("a", "b"), 1)(stored))
        assertEquals(true, UpdateCheckCoroutine(MigrationKeys.ALL_KEYS, 1)(stored))
        assertEquals(false, UpdateCheckCoroutine(emptySet<String>(), 1)(stored))

        // A block given to UpdateCheckCoroutine runs in the passed scope, and its result is
        // returned.
        assertEquals(42, UpdateCheckCoroutine { 42 }(CoroutineScope(Dispatchers.Default)))

        val edited = prefs("a", "b", "c")
        // Kind 9 removes the listed keys and, with null, clears everything; on frozen prefs it
        // throws IllegalStateException.
        UpdateCheckCoroutine(listOf("a", "c"), 9)(edited)
        assertEquals(setOf(PrefKey<String>("b")), edited.asMap().keys)
        UpdateCheckCoroutine(null, 9)(edited)
        assertTrue(edited.map.isEmpty())
        assertThrows(IllegalStateException::class.java) { runBlocking { UpdateCheckCoroutine(null, 9)(prefs("a", frozen = true)) } }
    }

    @Test
    fun cancelHandlerFailsQueuedRequestsWhenTheScopeEnds() {
        // Unconfined runs the actor's work inline, so cancelling the scope takes effect before the
        // assertions.
        val scope = CoroutineScope(Job() + Dispatchers.Unconfined)
        var ended: Throwable? = null
        val actor = MessageActor(scope) { ended = it }
        val requests = List(3) { UpdateRequest(null, CompletableDeferred(), null, scope.coroutineContext) }
        requests.forEach { actor.messageQueue.trySend(it) }
        scope.cancel()
        assertTrue(ended is CancellationException)
        // Every queued request's ack fails with the very exception that the actor's completion
        // handler received.
        assertTrue(requests.all { it.ack!!.getCompletionExceptionOrNull() === ended })
    }

    @Test
    fun dataStoreCoroutineAndFlagSet() = runBlocking<Unit> {
        var finished = false
        // Given a session, DataStoreCoroutine runs it and returns Unit; given a reader, it returns
        // what the reader reads.
        assertEquals(Unit, DataStoreCoroutine(StoreSession { finished = true })(null, null))
        assertTrue(finished)
        assertEquals("v", DataStoreCoroutine()(StoreReader { "v" }, null))

        val key = PrefKey<Boolean>("on")
        val edited = MutablePrefs()
        // The cast lets the coroutine be invoked as a function of the prefs; it stores true under
        // the key.
        @Suppress("UNCHECKED_CAST") (FlagSetCoroutine(key, true, null) as suspend (MutablePrefs) -> Any?)(edited)
        assertEquals(true, edited[key])
    }
}
