/*
 * A leaf node holding a Long, reporting kind 3 as DoubleValue does. Equality and hashing combine
 * the value with the priority.
 */
package app.value

import app.util.Utilities

class LongValue(@JvmField val value: Long, priority: Node?) : LeafNode(priority) {

    override fun getKind(): Int = 3

    override fun getValue(): Any = value

    override fun describe(i: Int): String {
        return (describePrefix(i) + "number:" + Utilities.longToString(value));
    }

    override fun withPriority(priority: Node) = LongValue(value, priority)

    override fun compareValue(node: LeafNode): Int {
        val other = (node as LongValue).value;
        // A three-way comparison; for example, 5 against 9 gives -1. The cast throws if the other
        // leaf is not a LongValue.
        return if (value < other) -1 else if (value == other) 0 else 1
    }

    override fun equals(other: Any?): Boolean {
        return if (other is LongValue) {
            value == other.value && priority == other.priority
        } else false
    }

    override fun hashCode(): Int {
        return value.hashCode() + priority.hashCode()
    }
}
