/*
 * Holds an unbounded message channel and, on construction, hooks a CancelHandler onto the
 * completion of the scope's Job.
 */
package app.actor

import app.permission.CancelHandler
import app.permission.CompletionCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/**
 * The queue of requests waiting for the store, tied to [scope]: when the scope ends,
 * [CancelHandler] closes the queue and fails whatever is still waiting in it.
 */
class MessageActor(scope: CoroutineScope, onComplete: CompletionCallback) {
    val messageQueue = Channel<Any?>(Channel.UNLIMITED)

    init {
        // When the scope has no Job, no handler is registered.
        scope.coroutineContext[Job]?.invokeOnCompletion(CancelHandler(onComplete, this))
    }
}
