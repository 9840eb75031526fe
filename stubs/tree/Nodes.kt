// Stand-in for Firebase Database's empty node and children node; no registry here serves
// Firebase Database.
package tree

import app.value.Node
import location.NodePath
import java.util.SortedMap
import java.util.TreeMap

/** No value: every child of it is blank too, and putting a child in it makes a branch. */
object BlankNode : Node {
    override fun getChild(path: NodePath): Node = this

    override fun updateChild(path: NodePath, node: Node): Node =
        if (path.isEmpty()) node else BranchNode(TreeMap()).updateChild(path, node)

    override fun getValue(): Any? = null

    override fun toString(): String = "BlankNode"
}

/** Named children, none of them blank. */
class BranchNode(@JvmField val children: SortedMap<String, Node>) : Node {
    override fun getChild(path: NodePath): Node =
        if (path.isEmpty()) this else (children[path.front().name] ?: BlankNode).getChild(path.popFront())

    override fun updateChild(path: NodePath, node: Node): Node {
        if (path.isEmpty()) return node
        val key = path.front().name
        val child = (children[key] ?: BlankNode).updateChild(path.popFront(), node)
        val updated = TreeMap(children)
        if (child is BlankNode) updated.remove(key) else updated[key] = child
        return if (updated.isEmpty()) BlankNode else BranchNode(updated)
    }

    /**
     * Always a map of child values here; Firebase Database gives a list instead when every key is
     * an integer and the keys fill over half the range from zero.
     */
    override fun getValue(): Any? = children.mapValues { it.value.getValue() }

    override fun equals(other: Any?): Boolean = other is BranchNode && children == other.children

    override fun hashCode(): Int = children.hashCode()

    override fun toString(): String = children.toString()
}
