// Stand-in for the Flutter engine's event channel and event sink (Flutter is not to be had here).
package channels

import app.events.Observable
import io.flutter.embedding.engine.BinaryMessenger
import io.flutter.embedding.engine.Reply

/** Where a stream's events go toward Dart. */
interface EventSinkHandle {
    fun success(event: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun endOfStream()
}

/**
 * A named event channel: Dart's "listen" starts the handler with a sink whose events go toward
 * Dart, and "cancel" stops it.
 */
class EventStreamChannel(val messenger: BinaryMessenger, val name: String) {

    fun setStreamHandler(handler: Observable?) {
        if (handler == null) {
            messenger.setMessageHandler(name, null)
            return
        }
        messenger.setMessageHandler(name) { message, reply ->
            val call = message as MethodCall
            when (call.method) {
                "listen" -> {
                    // Unlike Flutter's EventChannel, a second listen here does not stop the
                    // earlier stream first, and a cancel with no stream listening still answers
                    // success rather than an error.
                    handler.start(call.arguments, Sink())
                    reply(Reply.Success(null))
                }
                "cancel" -> {
                    handler.stop(call.arguments)
                    reply(Reply.Success(null))
                }
                else -> reply(Reply.NotImplemented)
            }
        }
    }

    private inner class Sink : EventSinkHandle {
        override fun success(event: Any?) = messenger.send(name, Reply.Success(event), null)

        override fun error(code: String, message: String?, details: Any?) =
            messenger.send(name, Reply.Error(code, message, details), null)

        override fun endOfStream() = messenger.send(name, Reply.EndOfStream, null)
    }
}
