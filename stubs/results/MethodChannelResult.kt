// Stand-in for the Flutter engine's method-call result (Flutter is not to be had here).
package results

/** One reply to one method call: exactly one of the three is expected. */
interface MethodChannelResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}
