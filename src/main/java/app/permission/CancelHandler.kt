package app.permission

import app.actor.MessageActor
import java.util.concurrent.CancellationException

/**
 * Closes the actor's queue and fails every request still waiting in it.
 */
class CancelHandler(val readPreconditions: CompletionCallback, val ack: MessageActor) : (Throwable?) -> Unit {

    override fun invoke(p1: Throwable?) {
        readPreconditions.invoke(p1)
        val queue = ack.messageQueue
        // The queue is closed before draining, so no request can slip in after the drain loop
        // ends.
        queue.close(p1)
        while (true) {
            val updateAck = queue.tryReceive().getOrNull() as UpdateRequest? ?: break
            // Every queued request must carry an ack. With no cause given, waiters get a
            // CancellationException instead.
            updateAck.ack1!!.completeExceptionally(
                p1 ?: CancellationException("DataStore scope was cancelled before updateData could complete")
            )
        }
    }
}
