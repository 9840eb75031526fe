package app.value

import location.NodePath

/**
 * A node of the value tree: a leaf value, a branch of named children, or none (tree.BlankNode).
 * Nodes are immutable; an update returns the new node.
 */
interface Node {
    /** The node at [path] below this one; tree.BlankNode where there is none. */
    fun getChild(path: NodePath): Node

    /** This node with [node] put at [path]; a blank [node] removes what was there. */
    fun updateChild(path: NodePath, node: Node): Node

    /** The plain value: a number for a leaf, a map of child values for a branch, null for none. */
    fun getValue(): Any?
}
