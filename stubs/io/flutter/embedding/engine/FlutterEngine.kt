// Stand-in for the Flutter engine (Flutter is not to be had here): it carries the messages between
// the app's channels and a Dart side that the start and the tests drive by hand.
package io.flutter.embedding.engine

import android.content.Context
import channels.MethodCall
import results.MethodChannelResult
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Creating this engine registers no plugins, whereas Flutter's engine registers the generated
 * plugins itself by default; here only the pluginsRegistered flag records it.
 */
class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()

    /** Set by the plugin registration of the Flutter build (setup.EngineSetup). */
    var pluginsRegistered = false
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}

/** One answer on a channel, or one event of a stream. */
sealed class Reply {
    data class Success(val value: Any?) : Reply()

    data class Error(val code: String, val message: String?, val details: Any?) : Reply()

    object NotImplemented : Reply() {
        override fun toString() = "NotImplemented"
    }

    object EndOfStream : Reply() {
        override fun toString() = "EndOfStream"
    }

    fun deliverTo(result: MethodChannelResult) {
        when (this) {
            is Success -> result.success(value)
            is Error -> result.error(code, message, details)
            else -> result.notImplemented()
        }
    }
}

/** What the app sent toward Dart on a channel: a MethodCall, or a Reply as a stream event. */
data class ToDart(val channel: String, val message: Any?)

class BinaryMessenger {
    private val handlers = LinkedHashMap<String, (Any?, (Any?) -> Unit) -> Unit>()
    private val dartHandlers = HashMap<String, (MethodCall) -> Reply>()

    /** Everything the app has sent toward Dart, in order. */
    val sent = CopyOnWriteArrayList<ToDart>()

    /** Told of each message the app sends toward Dart. */
    @Volatile
    var listener: ((ToDart) -> Unit)? = null

    /** The channels the app has a handler on, in the order they were registered. */
    val channels: List<String>
        get() = synchronized(handlers) { handlers.keys.toList() }

    fun setMessageHandler(channel: String, handler: ((Any?, (Any?) -> Unit) -> Unit)?) {
        synchronized(handlers) {
            if (handler == null) handlers.remove(channel) else handlers[channel] = handler
        }
    }

    /** App to Dart. A method call is answered by the Dart handler of its channel, if one is set. */
    fun send(channel: String, message: Any?, reply: ((Any?) -> Unit)?) {
        val record = ToDart(channel, message)
        sent.add(record)
        listener?.invoke(record)
        val dart = synchronized(dartHandlers) { dartHandlers[channel] }
        if (message is MethodCall && dart != null) reply?.invoke(dart(message))
    }

    /** Dart side: answers the method calls the app invokes on [channel]. */
    fun setDartHandler(channel: String, handler: ((MethodCall) -> Reply)?) {
        synchronized(dartHandlers) {
            if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
        }
    }

    /**
     * Dart side: calls [method] on a channel the app registered; [onReply] gets the app's answer,
     * when it gives one. A channel with no handler answers NotImplemented, as the engine does.
     */
    fun dartCall(channel: String, method: String, arguments: Any?, onReply: (Reply) -> Unit) {
        val handler = synchronized(handlers) { handlers[channel] }
        if (handler == null) {
            onReply(Reply.NotImplemented)
            return
        }
        // The app's handler runs at once on the calling thread, whereas the engine delivers Dart's
        // messages on the platform thread.
        handler(MethodCall(method, arguments)) { onReply(it as Reply) }
    }

    /** Dart side: like the callback form, returning the answer if it came before the call ended. */
    fun dartCall(channel: String, method: String, arguments: Any?): Reply? {
        var answer: Reply? = null
        dartCall(channel, method, arguments) { answer = it }
        return answer
    }
}
