// Stand-in for Firestore's existence filter; no registry serves it under this name.
package filter

/** How many documents the server holds for a target. */
class KeyFilter(@JvmField val count: Int) {
    override fun toString(): String = "KeyFilter{count=$count}"
}
