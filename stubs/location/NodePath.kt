// Stand-in for Firebase Database's path and path validation; no registry here serves Firebase
// Database.
package location

import app.value.ChildName
import app.value.IntegerChildName

/** A path in the value tree; a key that reads as a whole number is an IntegerChildName. */
class NodePath(@JvmField val keys: List<ChildName>) {
    constructor(path: String) : this(
        path.split('/').filter { it.isNotEmpty() }
            .map { key -> key.toIntOrNull()?.let { IntegerChildName(key, it) } ?: ChildName(key) }
    )

    /** The last key, null for the root. */
    fun lastKey(): ChildName? = keys.lastOrNull()

    fun isEmpty(): Boolean = keys.isEmpty()

    fun front(): ChildName = keys.first()

    /** The path below the first key. */
    fun popFront(): NodePath = NodePath(keys.drop(1))

    override fun toString(): String = keys.joinToString("/", "/") { it.name }
}

/** Checks a value to be written at [path]: with it, the tree may be at most 32 levels deep. */
class ValueValidator(private val path: NodePath) {
    fun validate(value: Any?) {
        // Firebase also caps a path at 768 bytes, which is not checked here.
        require(path.keys.size + depth(value) <= MAX_DEPTH) { "Data at $path is nested too deeply" }
    }

    private fun depth(value: Any?): Int = when (value) {
        is Map<*, *> -> 1 + (value.values.maxOfOrNull { depth(it) } ?: 0)
        is List<*> -> 1 + (value.maxOfOrNull { depth(it) } ?: 0)
        else -> 0
    }

    private companion object {
        const val MAX_DEPTH = 32
    }
}
