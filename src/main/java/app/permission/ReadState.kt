package app.permission

/**
 * What a read of the store gave, tagged with the version it was read at so that a newer state can
 * be told from an older one.
 */
abstract class ReadState(val version: Int)

/** A successful read holding the stored value. */
class ReadValue(val value: Any?, version: Int) : ReadState(version)
