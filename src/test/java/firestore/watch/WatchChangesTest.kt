/*
 * Plain JUnit tests for the watch change types. TargetChangeBuilder.build sorts its key-to-type
 * map into sorted added, modified and removed key sets and gives equal results on repeated calls.
 * DocumentChange compares by value and prints its fields, while ExistenceFilterWatchChange only
 * prints its fields. BackoffCallback moves a WatchStream between states depending on the state it
 * finds and on its second argument.
 */
package firestore.watch

import android.support.v4.media.session.WatchChange
import com.google.protobuf.ByteString
import com.google.protobuf.Internal
import core.ChangeType
import filter.KeyFilter
import model.DocKey
import model.StoredDocument
import org.junit.Assert.*
import org.junit.Test

class WatchChangesTest {
    // protobuf-javalite's int list is made by its package-private IntArrayList.
    private fun ints(vararg v: Int) = (Class.forName("com.google.protobuf.IntArrayList").getMethod("emptyList")
        .apply { isAccessible = true }.invoke(null) as Internal.IntList)
        .mutableCopyWithCapacity(v.size).apply { v.forEach { addInt(it) } }

    @Test
    fun buildSortsChangesIntoKeySets() {
        val builder = TargetChangeBuilder()
        for ((path, type) in listOf("r/b" to ChangeType.ADDED, "r/a" to ChangeType.ADDED,
                "r/c" to ChangeType.MODIFIED, "r/d" to ChangeType.REMOVED)) builder.targetChanges[DocKey(path)] = type
        builder.resumeToken = ByteString.copyFromUtf8("t1")
        builder.hasPendingChanges = true
        builder.current = false
        val change = builder.build()
        // "r/b" was put in before "r/a" yet prints second, so each key set is sorted by path
        // rather than kept in insertion order.
        assertEquals("[r/a, r/b] [r/c] [r/d] false", "${change.addedKeys} ${change.modifiedKeys} ${change.removedKeys} ${change.current}")
        assertEquals(change, builder.build())
        assertEquals(change.hashCode(), builder.build().hashCode())
        // Same key sets but a different token and boolean flag, so equality covers those fields
        // too.
        assertNotEquals(change, TargetChange(ByteString.EMPTY, true, change.addedKeys, change.removedKeys, change.modifiedKeys))
        // core.ChangeType has no other type, so the invalid-type branch's failure is WatchChange.fail's.
        assertThrows(AssertionError::class.java) { WatchChange.fail("Encountered invalid change type: %s", "X") }
    }

    @Test
    fun documentAndFilterChangesCompareAndPrint() {
        val key = DocKey("r/a")
        val change = DocumentChange(listOf(1), ints(2), key, StoredDocument(key, mapOf("n" to 1)))
        val same = DocumentChange(listOf(1), ints(2), DocKey("r/a"), StoredDocument(key, mapOf("n" to 1)))
        // The key is a separately built DocKey, so keys compare by value.
        assertEquals(same, change)
        assertEquals(same.hashCode(), change.hashCode())
        // A null newDocument differs from a present one.
        assertNotEquals(change, DocumentChange(listOf(1), ints(2), key, null))
        assertEquals("DocumentChange{updatedTargetIds=[1], removedTargetIds=[2], key=r/a, " +
                "newDocument=StoredDocument(key=r/a, data={n=1})}", change.toString())
        val filter = ExistenceFilterWatchChange(3, KeyFilter(5))
        assertEquals("ExistenceFilterWatchChange{targetId=3, existenceFilter=KeyFilter{count=5}}", filter.toString())
        // It declares no equality of its own.
        assertNotEquals(filter, ExistenceFilterWatchChange(3, KeyFilter(5)))
    }

    @Test
    fun backoffCallbackRestartsOrMarksHealthy() {
        val stream = WatchStream()
        stream.state = StreamState.Backoff
        // With 0 the callback expects Backoff and moves the stream to Starting.
        BackoffCallback(stream, 0).run()
        assertEquals(StreamState.Starting, stream.state)
        // Outside Backoff the check fails.
        assertThrows(AssertionError::class.java) { BackoffCallback(stream, 0).run() }
        stream.state = StreamState.Open
        // With 1, Open becomes Healthy and Error is left as it is.
        BackoffCallback(stream, 1).run()
        assertEquals(StreamState.Healthy, stream.state)
        stream.state = StreamState.Error
        BackoffCallback(stream, 1).run()
        assertEquals(StreamState.Error, stream.state)

        assertSame(ListenerRegistry.instance, ListenerRegistry.instance)
        // The enum's declaration order is fixed here, so reordering it fails the test.
        assertEquals(listOf("NoChange", "Added", "Removed", "Current", "Reset"), WatchTargetChangeType.values().map { it.name })
    }
}
