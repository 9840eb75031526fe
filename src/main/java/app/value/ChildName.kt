/*
 * Equality and hashing use only the name, so a subclass with an index equals a plain ChildName
 * with the same text.
 */
package app.value

/**
 * One key of a path in the value tree.
 */
open class ChildName(@JvmField val name: String) {
    /** A plain name has no numeric index; IntegerChildName has one. */
    open fun getIndex(): Int? = null

    override fun equals(other: Any?): Boolean = other is ChildName && name == other.name

    override fun hashCode(): Int = name.hashCode()

    override fun toString(): String = "ChildName(\"$name\")"
}
