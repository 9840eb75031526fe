// Stand-in for Cloud Firestore's model internals (document key, document, marker); no registry
// serves them under these names.
package model

import collection.SortedKeySet

/** A document's key: its slash-separated path. Keys order segment by segment. */
class DocKey(@JvmField val path: String) : Comparable<DocKey> {
    override fun compareTo(other: DocKey): Int {
        val a = path.split('/')
        val b = other.path.split('/')
        for (i in 0 until minOf(a.size, b.size)) {
            val c = a[i].compareTo(b[i])
            if (c != 0) return c
        }
        return a.size - b.size
    }

    override fun equals(other: Any?): Boolean = other is DocKey && path == other.path

    override fun hashCode(): Int = path.hashCode()

    override fun toString(): String = path

    companion object {
        /** The set with no keys, from which key sets are built. */
        @JvmField
        val EMPTY_SET = SortedKeySet<DocKey>()
    }
}

/** A document as stored: its key and fields. */
data class StoredDocument(val key: DocKey, val data: Map<String, Any?>)

/** The marker an operation carries when none other is chosen. */
enum class Marker {
    DEFAULT
}
