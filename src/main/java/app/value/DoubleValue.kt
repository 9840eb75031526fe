package app.value

import android.support.v4.media.session.WatchChange
import app.util.Utilities

/**
 * Represents a node containing a floating-point number (double).
 *
 * @property value The double value of this node.
 * @param priority The priority of this node.
 */
class DoubleValue(
    @JvmField val value: Double,
    priority: Node?,
) : LeafNode(priority) {
    /**
     * Same kind as LongValue; both are described as "number:".
     */
    override fun getKind(): Int = 3

    override fun getValue(): Double = value

    override fun describe(i: Int): String {
        return describePrefix(i) + "number:" + Utilities.doubleToString(value)
    }

    override fun withPriority(priority: Node): Node {
        // Rebuilding with a new priority requires this check to pass first.
        Utilities.assertTrue(WatchChange.isValidPriority(priority))
        return DoubleValue(value, priority)
    }

    override fun compareValue(node: LeafNode): Int {
        // Callers must pass a DoubleValue; any other node throws ClassCastException here.
        val other = node as DoubleValue
        return value.compareTo(other.value)
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DoubleValue) return false
        return value.equals(other.value) && priority == other.priority
    }

    override fun hashCode(): Int {
        return value.hashCode() + priority.hashCode()
    }
}
