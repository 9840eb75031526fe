/*
 * Checks the number leaves of the value tree: their kind, description text, priorities and their
 * effect on equality, comparison rules, and integer child names taken from a path.
 */
package app.value

import location.NodePath
import org.junit.Assert.*
import org.junit.Test
import share.NodeUtilities
import tree.BlankNode

class ValueTest {
    @Test
    fun numbersDescribeCompareAndTakePriorities() {
        val d = DoubleValue(2.5, null)
        assertEquals(3, d.getKind())
        // describe(1) writes the kind followed by the double's bits in hex; a priority is written
        // first, with its own prefix.
        assertEquals("number:4004000000000000", d.describe(1))
        // Both number kinds describe one number alike.
        assertEquals(DoubleValue(2.0, null).describe(1), LongValue(2, null).describe(1))
        val withPriority = d.withPriority(DoubleValue(1.0, null))
        assertEquals("priority:number:3ff0000000000000:number:4004000000000000", (withPriority as LeafNode).describe(1))
        assertNotEquals(d, withPriority)
        // A null priority and a BlankNode priority count as the same, for both equality and hash.
        assertEquals(d, DoubleValue(2.5, BlankNode))
        assertEquals(d.hashCode(), DoubleValue(2.5, BlankNode).hashCode())
        // A priority may not itself have one, nor be a branch; LongValue does not check.
        assertThrows(AssertionError::class.java) { d.withPriority(withPriority) }
        assertThrows(AssertionError::class.java) { d.withPriority(NodeUtilities.fromObject(mapOf("a" to 1), BlankNode)) }
        assertEquals(withPriority, (LongValue(3, null).withPriority(withPriority)).priority)
        assertEquals(-1, d.compareValue(DoubleValue(3.0, null)))
        // Comparing 1 with Long.MIN_VALUE gives 1, so the order holds at the extremes.
        assertEquals(1, LongValue(1, null).compareValue(LongValue(Long.MIN_VALUE, null)))
        // Comparing across the two number kinds throws ClassCastException instead of comparing
        // numerically.
        assertThrows(ClassCastException::class.java) { d.compareValue(LongValue(2, null)) }

        // A numeric last segment of a path becomes an IntegerChildName.
        val key = NodePath("list/3").lastKey() as IntegerChildName
        assertEquals(3, key.getIndex())
        assertEquals("IntegerChildName(\"3\")", key.toString())
    }
}
