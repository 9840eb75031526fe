/*
 * Turns plain Kotlin values into the value tree recursively: numbers become leaves, maps and lists
 * become branches whose children are built by fromObject again, and nulls drop out.
 */
package share

import app.value.DoubleValue
import app.value.LongValue
import app.value.Node
import tree.BlankNode
import tree.BranchNode

/**
 * Builds value-tree nodes from plain values.
 */
object NodeUtilities {
    /**
     * A node from a plain value: numbers become leaves with [priority], maps and lists branches
     * (list entries under their index), null none. The value tree holds no other kind of value.
     */
    @JvmStatic
    fun fromObject(value: Any?, priority: Node): Node = when (value) {
        null -> BlankNode
        is Double, is Float -> DoubleValue((value as Number).toDouble(), priority)
        is Long, is Int, is Short, is Byte -> LongValue((value as Number).toLong(), priority)
        is Map<*, *> -> branch(value.entries.associate { it.key.toString() to it.value })
        is List<*> -> branch(value.withIndex().associate { it.index.toString() to it.value })
        else -> throw IllegalArgumentException("Unsupported value type: ${value.javaClass.name}")
    }

    // Children carry no priority of their own; blank ones are left out, as a branch holds none.
    private fun branch(values: Map<String, Any?>): Node {
        // Example: listOf(1, null, 2) gives children "0" and "2", while a map holding only nulls
        // gives BlankNode.
        val children = values.mapValues { fromObject(it.value, BlankNode) }.filterValues { it !is BlankNode }
        // Keys sort as strings, so in a list of eleven the index "10" comes before "2".
        return if (children.isEmpty()) BlankNode else BranchNode(children.toSortedMap())
    }
}
