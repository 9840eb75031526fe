/*
 * Pairs a read's exception with the ReadState version passed in.
 */
package app.permission

class ReadFailure(val readException: Throwable, version: Int) : ReadState(version)
