package app.actor

import app.permission.CancelHandler
import app.permission.CompletionCallback
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch

/**
 * Handles messages one at a time, in the order offered, on [scope]. When the scope ends,
 * [CancelHandler] closes the queue and fails whatever is still waiting in it.
 */
class MessageActor(
    private val scope: CoroutineScope,
    onComplete: CompletionCallback,
    private val consume: suspend (Any?) -> Unit
) {
    val messageQueue = Channel<Any?>(Channel.UNLIMITED)

    // Messages offered but not yet consumed; the consumer runs while this is above zero.
    private val remaining = AtomicInteger(0)

    init {
        scope.coroutineContext[Job]?.invokeOnCompletion(CancelHandler(onComplete, this))
    }

    fun offer(message: Any?) {
        val result = messageQueue.trySend(message)
        if (result.isClosed) {
            throw result.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
        }
        // Only the offer that finds no consumer running starts one.
        if (remaining.getAndIncrement() == 0) {
            scope.launch {
                do {
                    consume(messageQueue.receive())
                } while (remaining.decrementAndGet() != 0)
            }
        }
    }
}
