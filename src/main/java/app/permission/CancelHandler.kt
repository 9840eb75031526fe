/*
 * Runs when the actor's scope ends. It passes the cause to onComplete first, then closes the queue
 * so nothing new can enter, and drains it until tryReceive yields nothing, using a
 * CancellationException when the cause is null.
 */
package app.permission

import app.actor.MessageActor
import java.util.concurrent.CancellationException

/**
 * Closes the actor's queue and fails every request still waiting in it.
 */
class CancelHandler(val onComplete: CompletionCallback, val actor: MessageActor) : (Throwable?) -> Unit {

    override fun invoke(cause: Throwable?) {
        onComplete.invoke(cause)
        val queue = actor.messageQueue
        queue.close(cause)
        while (true) {
            val request = queue.tryReceive().getOrNull() as UpdateRequest? ?: break
            request.ack!!.completeExceptionally(
                cause ?: CancellationException("DataStore scope was cancelled before updateData could complete")
            )
        }
    }
}
