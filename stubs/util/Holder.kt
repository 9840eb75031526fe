// Stand-in for Firebase Database's snapshot holder; no registry here serves Firebase Database.
package util

import app.value.Node

/** Holds the root of a value tree; updates replace it. */
class Holder(@JvmField var value: Node)
