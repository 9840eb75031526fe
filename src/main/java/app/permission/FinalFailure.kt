/*
 * Terminal read failure; its version, Int.MAX_VALUE, is never below another state's.
 */
package app.permission

class FinalFailure(val finalException: Throwable) : ReadState(Int.MAX_VALUE)
