// Stand-in for the library's operation record; no registry serves it under this name.
package ops

import model.Marker

/** An operation as created: its source, marker, flag and kind. */
class Operation(
    @JvmField val source: Any,
    @JvmField val marker: Marker,
    @JvmField val flag: Boolean,
    @JvmField val kind: Int,
)
