/*
 * Shared base for leaf values of the immutable tree. It keeps the priority, defaulting to
 * tree.BlankNode, builds the priority prefix of describe, and answers child lookups and updates as
 * a node with no children. Subclasses supply the kind, the text, the copy with a new priority, and
 * the value ordering.
 */
package app.value

import location.NodePath
import tree.BlankNode

/**
 * A leaf of the value tree: one value and its priority ([priority]), tree.BlankNode when it has none.
 */
abstract class LeafNode(priority: Node?) : Node {
    /** The priority of this leaf. */
    @JvmField
    val priority: Node = priority ?: BlankNode

    /** The kind of value, the same for kinds that compare alike. */
    abstract fun getKind(): Int

    /** A text standing for the value and its priority; [i] is the version of the format. */
    abstract fun describe(i: Int): String

    /** The same value with another priority. */
    abstract fun withPriority(priority: Node): Node

    /** Orders this value against another of the same class. */
    abstract fun compareValue(node: LeafNode): Int

    /** The priority part of [describe]: empty without a priority. */
    protected fun describePrefix(i: Int): String = when (priority) {
        is BlankNode -> ""
        is LeafNode -> "priority:" + priority.describe(i) + ":"
        else -> "priority:$priority:"
    }

    // A leaf has no children: below it there is nothing, and putting a child there makes a branch.
    override fun getChild(path: NodePath): Node = if (path.isEmpty()) this else BlankNode

    override fun updateChild(path: NodePath, node: Node): Node = when {
        path.isEmpty() -> node
        // A blank node under a non-empty path leaves the leaf as it is; any other node discards
        // the leaf's value and builds the path from an empty tree.
        node is BlankNode -> this
        else -> BlankNode.updateChild(path, node)
    }
}
