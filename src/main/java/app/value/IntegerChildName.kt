/*
 * A child name that also carries an integer index, returned by getIndex.
 */
package app.value

class IntegerChildName(name: String, @JvmField val index: Int) : ChildName(name) {
    override fun getIndex(): Int = index

    override fun toString(): String = "IntegerChildName(\"$name\")"
}
