// Stand-in for the Flutter engine's method channel (Flutter is not to be had here).
package channels

import io.flutter.embedding.engine.BinaryMessenger
import io.flutter.embedding.engine.Reply
import results.MethodChannelResult

/** A method call as the other side sent it. */
class MethodCall(val method: String, val arguments: Any?) {
    /** The named entry of a map argument, or null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    override fun toString() = "$method($arguments)"
}

/** Answers the method calls that arrive on one channel. */
fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodChannelResult)
}

/** A named method channel over the engine's messenger. */
class MethodChannel(val messenger: BinaryMessenger, val name: String) {

    fun setCallHandler(handler: MethodCallHandler?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            val call = message as MethodCall
            // An exception thrown by the handler propagates from here, while Flutter's channel
            // catches it and answers the call with an error.
            handler.onMethodCall(call, ReplyResult(reply))
        }
    }

    /** Sends a call toward Dart; [callback] receives Dart's answer, if any. */
    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: MethodChannelResult? = null) {
        // With no Dart handler on the channel, this messenger never calls the reply, so the
        // callback is never called, whereas Flutter hands the callback notImplemented.
        messenger.send(name, MethodCall(method, arguments)) { answer ->
            if (callback != null) (answer as Reply).deliverTo(callback)
        }
    }

    /** Hands one reply on to the messenger; a second reply is refused, as the engine does. */
    private class ReplyResult(val reply: (Any?) -> Unit) : MethodChannelResult {
        private var replied = false

        private fun once(value: Reply) {
            check(!replied) { "Reply already submitted" }
            replied = true
            reply(value)
        }

        override fun success(result: Any?) = once(Reply.Success(result))

        override fun error(code: String, message: String?, details: Any?) =
            once(Reply.Error(code, message, details))

        override fun notImplemented() = once(Reply.NotImplemented)
    }
}
