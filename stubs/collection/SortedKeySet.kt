// Stand-in for Firestore's immutable sorted set of keys; no registry serves it under this name.
package collection

import java.util.Collections
import java.util.SortedSet
import java.util.TreeSet

/** An immutable set kept in key order; insert returns a new set and leaves this one as it is. */
class SortedKeySet<K : Comparable<K>> private constructor(@JvmField val entries: SortedSet<K>) {
    constructor() : this(Collections.unmodifiableSortedSet(TreeSet<K>()))

    fun insert(key: K): SortedKeySet<K> =
        SortedKeySet(Collections.unmodifiableSortedSet(TreeSet(entries).apply { add(key) }))

    override fun equals(other: Any?): Boolean = other is SortedKeySet<*> && entries == other.entries

    override fun hashCode(): Int = entries.hashCode()

    override fun toString(): String = entries.toString()
}
