// Stand-in for Firebase Database's public transaction types (mutable data, result, error,
// snapshot); no registry here serves Firebase Database.
package database

import app.value.Node
import location.NodePath
import util.Holder

/** The data a transaction works on: the tree held in [holder], at [path]. */
class MutableEntry(@JvmField val holder: Holder, @JvmField val path: NodePath)

/** What a transaction ended with: whether it committed, and the node it wrote. */
class TransactionOutcome(@JvmField val committed: Boolean, @JvmField val node: Node?)

/** An error reported by the database. */
class DbError(@JvmField val code: Int, @JvmField val message: String)

/** The node at a key, as a transaction's completion sees it. */
class Snapshot(@JvmField val key: String?, @JvmField val node: Node)
